/*
 * Holds the app's data and billing logic: it opens the ORMLite database lazily, answers count and
 * position queries over calendar entries, monthly claims, years and comments, and turns product
 * JSON from the API into stored rows. Product import runs loadAllPurchases first, then
 * loadAndInsertProductsDataForPurchases, which clears a year and calls storeJsonProductsData; that
 * method inserts the nested entities inside one batch and ends with cleanupModel to drop orphaned
 * rows. In-app billing is set up in the constructor, and setup readiness and purchase outcomes
 * reach Observable observers as ManagerEvent objects. Dates used as keys are normalized to UTC
 * midnight through modelTimeZone. getCalendarEntryViewModelsByCalendarEntry turns one stored entry
 * into display rows.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import weldelia.marungbaehr.de.weldelia.MainActivity;
import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.services.API;
import weldelia.marungbaehr.de.weldelia.utils.IabException;
import weldelia.marungbaehr.de.weldelia.utils.IabHelper;
import weldelia.marungbaehr.de.weldelia.utils.IabResult;
import weldelia.marungbaehr.de.weldelia.utils.Inventory;
import weldelia.marungbaehr.de.weldelia.utils.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is expected: the constructor stores itself in _instance, and getInstance hands that
 * out to other code. Observers registered through Observable receive ManagerEvent objects;
 * setChanged must come before each notifyObservers call, because Observable drops notifications
 * while its changed flag is not set.
 */
public class Manager extends Observable {
    /**
     * Last constructed Manager, null until the constructor first runs; a later construction
     * replaces it.
     */
    private static Manager _instance = null;
    /**
     * Cached database helper, filled on the first dbModel call and cleared by finish so that the
     * next call acquires a fresh one.
     */
    private DatabaseModel _dbModel = null;
    private Context _context = null;
    private IabHelper _iabHelper = null;
    /**
     * Outcome of the asynchronous billing setup; it stays null until the setup listener runs, and
     * iabHelperReader treats null as not ready.
     */
    private IabResult _iabResult = null;
    /**
     * Fixed list of background choices built in the constructor; the list positions are the
     * indexes that getBackgroundImageByIndex expects.
     */
    private ArrayList<BackgroundImage> _backgroundImages = null;

    /**
     * Order matters here: _instance is set first, so getInstance already works while billing setup
     * is still pending. Setup finishes later through the listener, possibly after the constructor
     * has returned.
     */
    public Manager(Context context) {
        _context = context;
        _instance = this;
        initializeAvailableBackgroundImages();

        _iabHelper = new IabHelper(_context, createLicenseKey());
        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The result is kept even on failure, so iabResult() can report why billing is
                // unavailable while iabHelperReader() stays false.
                _iabResult = result;
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(getClass().getSimpleName(), "Problem setting up In-app Billing: " + result);
                } else {
                    // The ready event is posted to the UI thread through the activity. When no
                    // MainActivity instance exists yet, no IabHelperReady event is sent at all,
                    // although _iabResult is still set.
                    final MainActivity mainActivity = MainActivity.getInstance();
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // notify observers that Iab-Helper is ready
                                setChanged();
                                notifyObservers(new ManagerEvent(ManagerEventType.IabHelperReady));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns the most recently constructed Manager, or null if none was built yet; it never
     * constructs one itself.
     */
    public static Manager getInstance() {
        return _instance;
    }

    /**
     * True only after billing setup has finished and reported success; loadAllPurchases skips the
     * inventory query while this is false.
     */
    private boolean iabHelperReader() {
        return _iabResult != null && _iabResult.isSuccess();
    }

    public IabResult iabResult() {
        return _iabResult;
    }

    public IabHelper iabHelper() {
        return _iabHelper;
    }

    /**
     * Concatenates licenseKeyPart1 followed by licenseKeyPart2 with no separator; the result is
     * passed to IabHelper in the constructor.
     */
    private String createLicenseKey() {
        return String.format("%s%s", licenseKeyPart1(), licenseKeyPart2());
    }

    /**
     * Joins its literals in the listed order without separators; changing the pieces or their
     * order changes the key handed to billing.
     */
    private String licenseKeyPart1() {
        return String.format("%s%s%s%s%s%s",
                "YOUR_LICENSE_KEY_PART_1",
                "YOUR_LICENSE_KEY_PART_2",
                "YOUR_LICENSE_KEY_PART_3",
                "YOUR_LICENSE_KEY_PART_4",
                "YOUR_LICENSE_KEY_PART_5",
                "YOUR_LICENSE_KEY_PART_6"
        );
    }

    private String licenseKeyPart2() {
        return String.format("%s%s%s%s",
                "YOUR_LICENSE_KEY_PART_7",
                "YOUR_LICENSE_KEY_PART_8",
                "YOUR_LICENSE_KEY_PART_9",
                "YOUR_LICENSE_KEY_PART_10"
        );
    }

    /**
     * Counts every calendar entry. On SQLException the error is printed and 0 is returned, so
     * callers cannot tell an empty table from a failed query.
     */
    public long countCalendarEntries() {
        Long count = 0L;

        try {
            PreparedQuery<CalendarEntry> query = createQueryBuilderForCalendarEntries()
                    .setCountOf(true).prepare();

            count = dbModel().calendarEntries().countOf(query);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Counts the calendar entries that carry a monthly claim, meaning a non-null monthlyClaim_id;
     * returns 0 on error.
     */
    public long countMonthlyClaims() {
        long count = 0;

        try {
            Dao<CalendarEntry, Date> calendarEntryDao = dbModel().calendarEntries();
            QueryBuilder<CalendarEntry, Date> queryBuilder = createQueryBuilderForCalendarEntries();
            addConditionsForMonthlyClaims(queryBuilder);
            PreparedQuery<CalendarEntry> query = queryBuilder.setCountOf(true).prepare();

            count = calendarEntryDao.countOf(query);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Adds the non-null monthlyClaim_id filter and returns the Where, so callers such as
     * readAbsoluteIndexPositionOfMonthlyClaimDate can chain more conditions with and().
     */
    private Where<CalendarEntry, Date> addConditionsForMonthlyClaims(QueryBuilder<CalendarEntry, Date> queryBuilder) throws SQLException {
        Where<CalendarEntry, Date> where = queryBuilder.where();
        where.isNotNull("monthlyClaim_id");
        return where;
    }

    /**
     * Ascending date order is what makes positions line up: the count-based index from the
     * readAbsolute methods is used as an offset by the loadAtAbsoluteIndexPosition methods, which
     * rely on the same ordering.
     */
    private QueryBuilder<CalendarEntry, Date> createQueryBuilderForCalendarEntries() throws SQLException {
        QueryBuilder<CalendarEntry, Date> queryBuilder = dbModel().calendarEntries().queryBuilder();
        queryBuilder.orderBy("date", true);
        return queryBuilder;
    }

    /**
     * Counts stored products whose year is at least from and that are not marked purchased. For
     * from = Y, an unpurchased product for Y+1 is counted and one for Y-1 is not. Returns 0 on
     * error.
     */
    public long countNonPurchasedProductsBeginningAtYear(int from) {
        Long count = 0L;

        try {
            Dao<Product, String> productDao = dbModel().products();
            QueryBuilder<Product, String> queryBuilder = productDao.queryBuilder();

            queryBuilder.where()
                    .ge("year", from)
                    .and()
                    .eq("purchased", false);

            PreparedQuery<Product> query = queryBuilder.setCountOf(true).prepare();

            count = productDao.countOf(query);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Builds an SQLite expression that reads a millisecond epoch column as a date; dividing by
     * 1000 gives the seconds that 'unixepoch' expects. For format %Y and column date the result is
     * strftime('%Y', datetime(date/1000, 'unixepoch')). The format is inserted as a plain
     * argument, so its percent sign is not read by String.format.
     */
    private String formatLongDateColumn(String format, String column) {
        return String.format("strftime('%s', datetime(%s/1000, 'unixepoch'))", format, column);
    }

    /**
     * Matches entries whose UTC calendar year, taken from the stored milliseconds, equals year.
     * The year is written as a quoted literal because strftime returns text, so a four-digit year
     * compares equal to the four-digit %Y output.
     */
    public long countCalendarEntriesForYear(int year) {
        Long count = 0L;

        try {
            Dao<CalendarEntry, Date> dao = dbModel().calendarEntries();
            QueryBuilder<CalendarEntry, Date> queryBuilder = dao.queryBuilder();

            queryBuilder.setCountOf(true);
            queryBuilder.where()
                    .raw(String.format(
                            "%s='%d'",
                            formatLongDateColumn("%Y", "date"),
                            year
                    ));

            count = dao.countOf(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Treats a year as installed once more than 360 entries exist for it: 365 stored days give
     * true, while exactly 360 days or a partly imported year give false.
     */
    public boolean productIsInstalledForYear(int year) {
        return countCalendarEntriesForYear(year) > 360;
    }

    /**
     * Errors from the API call itself propagate to the caller; errors in single items do not. An
     * item without product_id is logged and skipped, and a JSONException on one item is printed
     * and drops that item, so the list may be shorter than the API array.
     */
    public ArrayList<Product> loadAvailableProducts() throws Exception {
        ArrayList<Product> products = new ArrayList<>();
        JSONArray productsData = API.getInstance().loadProducts();

        for (int idx = 0; idx < productsData.length(); ++idx) {
            try {
                JSONObject productData = productsData.getJSONObject(idx);

                if (!productData.has("product_id")) {
                    Log.e(getClass().getSimpleName(), String.format("invalid product: %s", productData));
                    continue;
                }

                Product product = new Product();
                product.setDataFromJson(productData);
                products.add(product);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return products;
    }

    /**
     * Removes rows that are no longer referenced after calendar entries were deleted or replaced.
     * The steps run in dependency order: monthly claims and texts first, then claims, whose check
     * looks at those tables, then references and specifications. Deleting one level first frees
     * the foreign keys it held, so the next step sees those rows as orphaned in the same pass.
     * Every subquery filters out NULL because SQL NOT IN against a list containing NULL matches no
     * row, which would make the delete remove nothing.
     */
    private void cleanupModel() {
        try {
            // delete all monthly claims which are not referenced by any calendar entry
            QueryBuilder<CalendarEntry, Date> calendarQueryBuilder = dbModel().calendarEntries().queryBuilder().selectColumns("monthlyClaim_id");
            calendarQueryBuilder.where().isNotNull("monthlyClaim_id");

            DeleteBuilder<MonthlyClaim, Long> delMonthlyClaimBuilder = dbModel().monthlyClaims().deleteBuilder();
            // Deletes the monthly claims whose id appears in no calendar entry's monthlyClaim_id.
            delMonthlyClaimBuilder.where().notIn("id", calendarQueryBuilder);

            int deleted = delMonthlyClaimBuilder.delete();

            Log.i(getClass().getSimpleName(), String.format("Deleted %d orphaned monthly claims", deleted));

            // delete all text which are not referenced by any calendar entry
            QueryBuilder<CalendarEntry, Date> studyTextQuery = dbModel().calendarEntries()
                    .queryBuilder()
                    .selectColumns("studytext_id");

            studyTextQuery.where()
                    .isNotNull("studytext_id");

            QueryBuilder<CalendarEntry, Date> thirdPartyTextQuery = dbModel().calendarEntries()
                    .queryBuilder()
                    .selectColumns("thirdpartytext_id");

            thirdPartyTextQuery.where()
                    .isNotNull("thirdpartytext_id");

            QueryBuilder<CalendarEntry, Date> watchwordQuery = dbModel().calendarEntries()
                    .queryBuilder()
                    .selectColumns("watchword_id");

            watchwordQuery.where()
                    .isNotNull("watchword_id");

            DeleteBuilder<Text, Long> delTextBuilder = dbModel().texts().deleteBuilder();
            // A text survives if any of the three entry columns points to it; it is deleted only
            // when it is absent from all three lists.
            delTextBuilder.where()
                    .notIn("id", studyTextQuery)
                    .and()
                    .notIn("id", thirdPartyTextQuery)
                    .and()
                    .notIn("id", watchwordQuery);

            deleted = delTextBuilder.delete();

            Log.i(getClass().getSimpleName(), String.format("Deleted %d orphaned texts", deleted));

            // delete all claims which are not referenced by any other entity
            QueryBuilder<Holiday, Long> holidayQuery = dbModel().holidays().queryBuilder().selectColumns("claim_id");
            holidayQuery.where().isNotNull("claim_id");

            QueryBuilder<MonthlyClaim, Long> monthlyClaimQuery = dbModel().monthlyClaims().queryBuilder().selectColumns("claim_id");
            monthlyClaimQuery.where().isNotNull("claim_id");

            QueryBuilder<Text, Long> textQuery = dbModel().texts().queryBuilder().selectColumns("claim_id");
            textQuery.where().isNotNull("claim_id");

            QueryBuilder<YearlyWatchword, Integer> yearlyWatchwordQuery = dbModel().yearlyWatchwords().queryBuilder().selectColumns("claim_id");
            yearlyWatchwordQuery.where().isNotNull("claim_id");

            DeleteBuilder<Claim, Long> delClaimBuilder = dbModel().claims().deleteBuilder();
            // Runs after the monthly-claim and text deletes above, so claims that only those
            // removed rows pointed to are unreferenced now and go in this step.
            delClaimBuilder.where()
                    .notIn("id", holidayQuery)
                    .and()
                    .notIn("id", monthlyClaimQuery)
                    .and()
                    .notIn("id", textQuery)
                    .and()
                    .notIn("id", yearlyWatchwordQuery);

            deleted = delClaimBuilder.delete();

            Log.i(getClass().getSimpleName(), String.format("Deleted %d orphaned claims", deleted));

            // delete all references which are not referenced/assigned by any other entity
            QueryBuilder<Claim, Long> referenceQuery = dbModel().claims().queryBuilder().selectColumns("reference_id");
            referenceQuery.where().isNotNull("reference_id");

            QueryBuilder<CalendarEntry, Date> calEntryQuery = dbModel().calendarEntries().queryBuilder().selectColumns("date");

            DeleteBuilder<Reference, Long> delReferenceBuilder = dbModel().references().deleteBuilder();
            // A reference is kept while its calendarEntry_id matches some stored entry date or
            // some claim points to it; entries are keyed by date, so the date column serves as
            // their id.
            delReferenceBuilder.where()
                    .notIn("calendarEntry_id", calEntryQuery)
                    .and()
                    .notIn("id", referenceQuery);

            deleted = delReferenceBuilder.delete();

            Log.i(getClass().getSimpleName(), String.format("Deleted %d orphaned references", deleted));

            // delete all specifications which are not assigned by any other entity
            QueryBuilder<Holiday, Long> holidaySpecQuery1 = dbModel().holidays().queryBuilder().selectColumns("specification_id");
            holidaySpecQuery1.where().isNotNull("specification_id");

            QueryBuilder<Holiday, Long> holidaySpecQuery2 = dbModel().holidays().queryBuilder().selectColumns("specification_id");
            holidaySpecQuery2.where().isNotNull("specification_id");

            DeleteBuilder<Specification, Long> delSpecBuilder = dbModel().specifications().deleteBuilder();
            // A specification is deleted when no holiday's specification_id refers to it.
            delSpecBuilder.where()
                    .notIn("id", holidaySpecQuery1)
                    .and()
                    .notIn("id", holidaySpecQuery2);

            deleted = delSpecBuilder.delete();

            Log.i(getClass().getSimpleName(), String.format("Deleted %d orphaned specifications", deleted));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each product the API offers: an unknown product is returned and also recorded locally,
     * so the next call finds it in the database. A known product is returned only when it is not
     * purchased yet or when the API version is higher than the stored one, and it carries the
     * stored purchased flag. A purchased product at the same or a lower version is left out.
     */
    public ArrayList<Product> checkForUpdatableProducts() throws Exception {
        ArrayList<Product> products = new ArrayList<>();

        for (Product product : loadAvailableProducts()) {
            Product dbProduct = dbModel().products().queryForId(product.productId);
            if (dbProduct == null) {
                // the product does not exist in db
                products.add(product);

                // add the product to the db
                Product newProduct = new Product();
                // A fresh object is stored instead of the API one, so only year, productId and
                // type are copied; version and purchased are not taken from the API object.
                newProduct.year = product.year;
                newProduct.productId = product.productId;
                newProduct.type = product.type;
                dbModel().products().create(newProduct);

            } else if (!dbProduct.purchased || product.version > dbProduct.version) {
                // the product is not purchased yet or has a newer version
                product.purchased = dbProduct.purchased;
                products.add(product);
            }
        }

        return products;
    }

    /**
     * Returns a map from product id (SKU) to purchase token for the products the billing inventory
     * reports as owned. null has two causes: the API offers no products, or the inventory query
     * failed. When billing setup has not succeeded, the map comes back empty rather than null, so
     * an empty map does not prove that nothing was bought.
     */
    public HashMap<String, String> loadAllPurchases() throws Exception {
        HashMap<String, String> purchases = new HashMap<>();
        ArrayList<Product> products;
        try {
            products = loadAvailableProducts();
        } catch (Exception e) {
            e.printStackTrace();
            // The error is printed and then rethrown, so the caller still sees the API failure.
            throw e;
        }

        if (products.size() == 0) {
            return null;
        }

        ArrayList<String> allSkus = new ArrayList<>();
        for (Product product : products) {
            allSkus.add(product.productId);
        }

        if (iabHelperReader()) {
            try {
                // Queries the inventory once for all SKUs, then keeps a token only for the SKUs
                // that have a purchase.
                Inventory inventory = _iabHelper.queryInventory(true, allSkus, null);

                for (String sku : allSkus) {
                    if (inventory.hasPurchase(sku)) {
                        purchases.put(sku, inventory.getPurchase(sku).getToken());
                    }
                }
            } catch (IabException e) {
                Log.e(getClass().getSimpleName(), "", e);
                return null;
            }
        }

        return purchases;
    }

    /**
     * Sends the purchases to the API and imports the returned product data. Returns false when the
     * API answer is null or when no product entry was handled. A JSONException or SQLException
     * ends the loop early, and result keeps the value it had from the entries before.
     */
    public boolean loadAndInsertProductsDataForPurchases(HashMap<String, String> allPurchases) {
        JSONObject apiReturn = API.getInstance().loadJsonProductsForPurchases(allPurchases);
        if (apiReturn == null) {
            Log.e(getClass().getSimpleName(), "API return invalid data");
            return false;
        }

        boolean result = false;

        try {
            JSONArray productsData = apiReturn.getJSONArray("products");
            for (int idx = 0; idx < productsData.length(); ++idx) {
                JSONObject productData = productsData.getJSONObject(idx);
                if (!productData.has("product_id")) {
                    Log.e(getClass().getSimpleName(), String.format("invalid product: %s", productData));
                    continue;
                }

                Product product = new Product();
                product.setDataFromJson(productData);

                Log.i(
                        getClass().getSimpleName(),
                        String.format(
                                "got product: %s (version: %d, purchased: %s)",
                                product.productId, product.version, product.purchased
                        )
                );

                // Only watchword products carry importable data; other types are logged but still
                // fall through to createOrUpdate below.
                if (product.type.equals("watchword")) {
                    Product dbProduct = dbModel().products().queryForId(product.productId);

                    // The year's entries are cleared first, so days missing from the new data do
                    // not keep old rows. Example: stored version 2 not purchased and API version 2
                    // purchased count as newly purchased, so the year is imported again; stored
                    // version 2 purchased and API version 2 purchased match none of the three
                    // tests, and only the product row is rewritten.
                    if (dbProduct == null
                            || (product.purchased && ! dbProduct.purchased)
                            || product.version > dbProduct.version) {
                        // the product is new, newly purchased or has a newer version
                        deleteCalendarEntriesForYear(product.year);
                        if (!storeJsonProductsData(productData.getJSONObject("data"))) {
                            // not saved as imported, so the next check imports it again
                            continue;
                        }
                    }

                } else {
                    Log.e(getClass().getSimpleName(), String.format("unsupported product type: %s", product.type));
                }

                // The product row is saved after a successful import, so the next comparison sees
                // the new version and purchased flag. result becomes true once any valid product was
                // handled.
                dbModel().products().createOrUpdate(product);
                result = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Starts the billing purchase flow on the current MainActivity and reports the outcome to
     * observers from the callback. If another billing operation is still running,
     * IabAsyncInProgressException is caught and nothing happens, so this call sends no event.
     */
    public void purchaseProduct(final Product product) {
        try {
            Log.i("MANAGER", "called purchase Product");
            _iabHelper.launchPurchaseFlow(
                    MainActivity.getInstance(),
                    product.productId,
                    10001,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // The log lists the raw response next to the two codes that count as
                            // success, already owned and ok.
                            Log.i(
                                    getClass().getSimpleName(),
                                    String.format(
                                            "purchase result: %s, fail: %s, response: %d (owned: %d/ok: %d), info: %s",
                                            result,
                                            result.isFailure(),
                                            result.getResponse(),
                                            7,
                                            0,
                                            info
                                    )
                            );

                            // 7: the item is already owned, so fetch its purchase from the inventory
                            if (result.getResponse() == 7) {
                                // The purchase is looked up in the inventory so that info holds
                                // it; if the lookup fails, info stays as delivered and may be
                                // null, which the check below treats as failure.
                                ArrayList<String> skuList = new ArrayList<>();
                                skuList.add(product.productId);
                                try {
                                    Inventory inventory = _iabHelper.queryInventory(true, skuList, null);
                                    if (inventory.hasPurchase(product.productId)) {
                                        info = inventory.getPurchase(product.productId);
                                    }
                                } catch (IabException e) {
                                    Log.e(getClass().getSimpleName(), "", e);
                                }
                            }

                            // Observable only delivers notifyObservers calls after setChanged, so
                            // it must come before either branch below.
                            setChanged();

                            // 0: ok, 7: already owned
                            if ((result.getResponse() != 0 && result.getResponse() != 7) || info == null) {
                                // -1005 and 1: the user has canceled the purchasing
                                if (result.getResponse() != -1005 && result.getResponse() != 1) {
                                    // Example: response 0 with info null still lands in this
                                    // branch, because success needs both an accepted code and
                                    // purchase info. Any failing code other than the two cancel
                                    // codes produces PurchasingFailed.
                                    notifyObservers(new PurchaseEvent(ManagerEventType.PurchasingFailed, product, result, info));
                                } else {
                                    Log.i(getClass().getSimpleName(), String.format("User cancelled with response-code: %d",  result.getResponse()));
                                }
                            } else {
                                Log.i("MANAGER", "notify that purchase succeeded");
                                // The event carries the Purchase, so observers can read its
                                // details, such as the token, after a success.
                                notifyObservers(new PurchaseEvent(ManagerEventType.PurchasingSucceeded, product, result, info));
                            }
                        }
                    }
            );

        } catch (IabHelper.IabAsyncInProgressException e) {
            // ignore
        }
    }

    /**
     * Decodes the stream as UTF-8. On an IOException the text read so far is returned instead of
     * an error, so a failed read can look like a shorter answer.
     */
    public String inputStreamToString(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            String line;
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            // readLine drops the line breaks, so the lines are joined without separators. The
            // given stream is closed in any case, also when reading fails.
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 1024);

            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            // Closing the reader also closes the wrapped stream; the finally block closes it again
            // for the paths where reading failed before this line.
            inputStreamReader.close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the zero-based position, in ascending date order, of the entry for the given day,
     * for use with loadCalendarEntryAtAbsoluteIndexPosition. It counts entries dated at or before
     * that day's start and subtracts one. Example: entries on days 1, 2 and 3 and a date on day 2
     * give count 2 and index 1. With no earlier entries the count is 0 and 0 is returned; -1 comes
     * only from an SQLException.
     */
    public long readAbsoluteIndexPositionOfCalendarEntryDate(Date date) {
        long index = -1;

        try {
            Dao<CalendarEntry, Date> entryDao = dbModel().calendarEntries();
            QueryBuilder<CalendarEntry, Date> queryBuilder = createQueryBuilderForCalendarEntries();

            // The zone is switched to UTC after setTime, so the hours are cleared on the UTC day
            // of the instant, where the stored entries lie at midnight. Milliseconds are not
            // cleared, so the cutoff can lie up to 999 ms past midnight, which still includes that
            // day's entry.
            Calendar calendar = createCalendar();
            calendar.setTime(date);
            calendar.setTimeZone(modelTimeZone());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            queryBuilder.where().le("date", calendar.getTime());
            queryBuilder.setCountOf(true);
            index = entryDao.countOf(queryBuilder.prepare());
            if (index > 0) {
                index -= 1;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Loads the entry at a zero-based position in ascending date order through OFFSET index LIMIT
     * 1; returns null when index is past the last entry or the query fails.
     */
    public CalendarEntry loadCalendarEntryAtAbsoluteIndexPosition(long index) {
        CalendarEntry entry = null;

        try {
            QueryBuilder<CalendarEntry, Date> queryBuilder = dbModel().calendarEntries().queryBuilder();
            queryBuilder.orderBy("date", true);
            queryBuilder.offset(index).limit(1L);
            List<CalendarEntry> result = queryBuilder.query();
            if (result.size() > 0) {
                entry = result.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Same counting scheme as readAbsoluteIndexPositionOfCalendarEntryDate, limited to entries
     * with a monthly claim, so the index fits loadMonthlyClaimAtAbsoluteIndexPosition. Example:
     * monthly claims on the first day of each month and a date in the third month give count 3 and
     * index 2.
     */
    public long readAbsoluteIndexPositionOfMonthlyClaimDate(Date date) {
        long index = -1;

        try {
            QueryBuilder<CalendarEntry, Date> queryBuilder = createQueryBuilderForCalendarEntries();
            Dao<CalendarEntry, Date> entryDao = dbModel().calendarEntries();

            Calendar calendar = createCalendar();
            calendar.setTime(date);
            calendar.setTimeZone(modelTimeZone());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Where<CalendarEntry, Date> where = addConditionsForMonthlyClaims(queryBuilder);
            where.and().le("date", calendar.getTime());
            queryBuilder.setCountOf(true);
            index = entryDao.countOf(queryBuilder.prepare());
            if (index > 0) {
                index -= 1;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Counterpart of readAbsoluteIndexPositionOfMonthlyClaimDate: it applies the same filter and
     * ascending order, then OFFSET index LIMIT 1, and returns null past the end or on error.
     */
    public CalendarEntry loadMonthlyClaimAtAbsoluteIndexPosition(long index) {
        CalendarEntry entry = null;

        try {
            Dao<CalendarEntry, Date> entryDao = dbModel().calendarEntries();
            QueryBuilder<CalendarEntry, Date> queryBuilder = createQueryBuilderForCalendarEntries();
            addConditionsForMonthlyClaims(queryBuilder);
            queryBuilder.offset(index).limit(1L);
            List<CalendarEntry> result = queryBuilder.query();
            if (result.size() > 0) {
                entry = result.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Returns up to 12 entries with a monthly claim, in ascending date order, dated from the last
     * day of year-1 to the last day of year inclusive; returns null on error.
     */
    public List<CalendarEntry> loadMonthlyClaimsForYear(int year) {
        List<CalendarEntry> entries = null;

        try {
            Dao<CalendarEntry, Date> entryDao = dbModel().calendarEntries();
            QueryBuilder<CalendarEntry, Date> queryBuilder = createQueryBuilderForCalendarEntries();
            // createCalendar uses the device's default zone and the current time, and set(y, m, d)
            // changes only the date fields, so both bounds carry the current time of day. Because
            // the lower bound reaches back into the previous year, an entry on that year's last
            // day can match, and the limit of 12 then caps the list.
            Calendar calendar = createCalendar();
            calendar.set(year-1, Calendar.DECEMBER, 31);
            Date from = calendar.getTime();
            calendar.set(year, Calendar.DECEMBER, 31);
            Date until = calendar.getTime();

            Where<CalendarEntry, Date> where = queryBuilder.where();
            where.between("date", from, until)
                    .and()
                    .isNotNull("monthlyClaim_id");

            queryBuilder.limit(12L);

            entries = queryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return entries;
    }

    /**
     * Position of year in loadAllAvailableYears, or -1 when no entry exists for it; the list is
     * rebuilt by a query on every call.
     */
    public int readAbsoluteIndexPositionOfYear(int year) {
        return loadAllAvailableYears().indexOf(year);
    }

    /**
     * Lists the distinct years that have at least one entry, parsed from the UTC strftime text of
     * the date column. An SQLException yields the years read so far, possibly an empty list.
     */
    public ArrayList<Integer> loadAllAvailableYears() {
        ArrayList<Integer> years = new ArrayList<>();

        try {
            QueryBuilder<CalendarEntry, Date> queryBuilder = dbModel().calendarEntries().queryBuilder();
            queryBuilder.orderBy("date", true);
            queryBuilder.distinct();
            queryBuilder.selectRaw(formatLongDateColumn("%Y", "date"));
            GenericRawResults<String[]> results = queryBuilder.queryRaw();

            for (String[] result : results) {
                years.add(Integer.parseInt(result[0]));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return years;
    }

    public void deleteCalendarEntriesForYear(int year) {
        Calendar calendarFrom = createCalendar();
        Calendar calendarUntil = createCalendar();

        // setTimeInMillis(0) clears every field, milliseconds included, before the date parts are
        // set. So "from" is exactly 00:00:00.000 and "until" is 23:59:59.000 in the model's zone,
        // UTC, where the entries lie at midnight. Stored dates are whole seconds (see
        // storeJsonProductsData), so the last second of the day is still covered.
        calendarFrom.setTimeZone(modelTimeZone());
        calendarUntil.setTimeZone(modelTimeZone());
        calendarFrom.setTimeInMillis(0);
        calendarFrom.set(Calendar.DATE, 1);
        calendarFrom.set(Calendar.MONTH, Calendar.JANUARY);
        calendarFrom.set(Calendar.YEAR, year);
        calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
        calendarFrom.set(Calendar.MINUTE, 0);
        calendarFrom.set(Calendar.SECOND, 0);

        calendarUntil.setTimeInMillis(0);
        calendarUntil.set(Calendar.DATE, 31);
        calendarUntil.set(Calendar.MONTH, Calendar.DECEMBER);
        calendarUntil.set(Calendar.YEAR, year);
        calendarUntil.set(Calendar.HOUR_OF_DAY, 23);
        calendarUntil.set(Calendar.MINUTE, 59);
        calendarUntil.set(Calendar.SECOND, 59);

        // Both bounds are inclusive in the BETWEEN of deleteCalendarEntriesBetween, so entries on
        // the first and last day of the year are removed too.
        int deleted = deleteCalendarEntriesBetween(calendarFrom.getTime(), calendarUntil.getTime());

        Log.i(
                getClass().getSimpleName(),
                String.format(
                        "Deleted %d calendar entries between %s (%d) and %s (%d) (UTC)",
                        deleted,
                        calendarFrom.getTime(),
                        calendarFrom.getTime().getTime(),
                        calendarUntil.getTime(),
                        calendarUntil.getTime().getTime()
                )
        );
    }

    /**
     * Deletes calendar entries in [dateFrom, dateUntil], both ends inclusive, then the memorial
     * days, holidays and references whose calendarEntry_id, the entry's date key, falls in the
     * same range. Only the number of deleted calendar entries is returned. Claims, texts and
     * monthly claims are left for cleanupModel. An SQLException is logged and stops the later
     * deletes, while the count from a completed first step is still returned.
     */
    public int deleteCalendarEntriesBetween(Date dateFrom, Date dateUntil) {
        int deleted = 0;

        try {
            DeleteBuilder<CalendarEntry, Date> calEntryBuilder = dbModel().calendarEntries().deleteBuilder();
            calEntryBuilder.where().between("date", dateFrom, dateUntil);
            deleted = calEntryBuilder.delete();

            DeleteBuilder<MemorialDay, Long> memoDelBuilder = dbModel().memorialDays().deleteBuilder();
            memoDelBuilder.where().between("calendarEntry_id", dateFrom, dateUntil);
            memoDelBuilder.delete();

            DeleteBuilder<Holiday, Long> holidayDelBuilder = dbModel().holidays().deleteBuilder();
            holidayDelBuilder.where().between("calendarEntry_id", dateFrom, dateUntil);
            holidayDelBuilder.delete();

            DeleteBuilder<Reference, Long> referenceDelBuilder = dbModel().references().deleteBuilder();
            referenceDelBuilder.where().between("calendarEntry_id", dateFrom, dateUntil);
            referenceDelBuilder.delete();
        }
        catch (SQLException e) {
            Log.e(getClass().getName(), null, e);
        }

        return deleted;
    }

    /**
     * Comments are keyed by date, so the date is normalized to UTC midnight first; two saves on
     * the same day then hit the same row, and the existence check picks update or create.
     */
    public void saveComment(Comment comment) {
        try {
            comment.setDate(getNormalizedDate(comment.getDate()));

            if (dbModel().comments().queryForId(comment.getDate()) != null) {
                dbModel().comments().update(comment);
            } else {
                dbModel().comments().create(comment);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Normalizes the lookup date the same way as saveComment, so any instant in the same UTC day
     * finds the stored comment; returns null when none exists or the query fails.
     */
    public Comment getCommentByDate(Date date) {
        Comment comment = null;

        try {
            QueryBuilder<Comment, Date> comDateQuery = dbModel().comments().queryBuilder();
            comDateQuery.where().eq("date", getNormalizedDate(date));
            comment = comDateQuery.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return comment;
    }

    /**
     * All comments, newest first; returns null, not an empty list, when the query fails.
     */
    public ArrayList<Comment> getAllComments() {
        ArrayList<Comment> comments = null;

        try {
            QueryBuilder<Comment, Date> comQuery = dbModel().comments().queryBuilder();
            comQuery.orderBy("date", false);
            comments = new ArrayList<>(comQuery.query());

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return comments;
    }

    /**
     * Deletes the row whose id, the date, equals the comment's; errors are printed and otherwise
     * ignored.
     */
    public void deleteComment(Comment comment) {
        try {
            dbModel().comments().delete(comment);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns midnight of the instant's UTC day. Example: 01:30 local time in a zone two hours
     * ahead of UTC is 23:30 UTC on the previous day, so the result is that previous day at
     * 00:00:00.000 UTC. Switching the zone after setTime keeps the instant and only changes which
     * day the fields describe.
     */
    public Date getNormalizedDate(Date date) {
        Calendar calendar = createCalendar();
        calendar.setTime(date);
        calendar.setTimeZone(modelTimeZone());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Imports one product's calendar data and returns true only when every step inside the batch
     * succeeded. An error in the entry loop stops the remaining entries, but year watchwords are
     * still processed and cleanupModel still runs. An exception escaping the batch is logged and
     * yields false.
     */
    public boolean storeJsonProductsData(final JSONObject productsData) {
        try {
            // All inserts run as one ORMLite batch. Exceptions inside call() are caught and
            // logged, and make the result false.
            return dbModel().calendarEntries().callBatchTasks(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    CalendarEntry calendarEntry = null;
                    boolean stored = true;

                    try {
                        JSONArray calendarEntries = productsData.getJSONArray("calendar_entries");

                        // These calendars use the device's default zone, so the per-day delete
                        // range below covers that zone's day around the entry's instant, not the
                        // UTC day used elsewhere.
                        Calendar dateFrom = Manager.this.createCalendar();
                        Calendar dateUntil = Manager.this.createCalendar();

                        for (int idx = 0; idx < calendarEntries.length(); ++idx) {
                            JSONObject entryData = calendarEntries.getJSONObject(idx);
                            long calendarEntryTimestamp = entryData.getLong("date");
                            // The API gives whole seconds since the epoch; multiplying by 1000
                            // gives the milliseconds Date expects, so 86400 becomes 86400000, one
                            // day after the epoch.
                            Date calendarEntryDate = new Date(calendarEntryTimestamp * 1000);

                            // calculate date from
                            dateFrom.setTime(calendarEntryDate);
                            dateFrom.set(Calendar.HOUR_OF_DAY, 0);
                            dateFrom.set(Calendar.MINUTE, 0);
                            dateFrom.set(Calendar.SECOND, 0);

                            // calculate date until
                            dateUntil.setTime(calendarEntryDate);
                            // The two calendars are reused across iterations; setTime resets the
                            // instant each time, and only hour, minute and second are overwritten,
                            // so the milliseconds of the timestamp, zero for whole seconds, stay
                            // as they are.
                            dateUntil.set(Calendar.HOUR_OF_DAY, 23);
                            dateUntil.set(Calendar.MINUTE, 59);
                            dateUntil.set(Calendar.SECOND, 59);

                            // delete all previous entries
                            Manager.this.deleteCalendarEntriesBetween(dateFrom.getTime(), dateUntil.getTime());

                            // create a new calendar entry object
                            calendarEntry = new CalendarEntry(calendarEntryDate);

                            // create the monthly claim data model
                            if (entryData.has("monthly_claim")) {
                                // The monthly claim is stored before the entry is written, so the
                                // entry's monthlyClaim_id can point at an existing row; a monthly
                                // claim object without a claim is skipped entirely.
                                JSONObject monthlyClaimData = entryData.getJSONObject("monthly_claim");
                                if (monthlyClaimData.has("claim")) {
                                    MonthlyClaim monthlyClaim = new MonthlyClaim();

                                    // create the claim data model
                                    monthlyClaim.claim = Manager.this.createClaimFromJSON(monthlyClaimData.getJSONObject("claim"), new Claim());

                                    // add the monthly claim model to the database
                                    Manager.this.dbModel().monthlyClaims().create(monthlyClaim);

                                    // set the monthly claim in the calendar entry model
                                    calendarEntry.monthlyClaim = monthlyClaim;
                                }
                            }

                            // create the watchword data model
                            if (entryData.has("watchword")) {
                                // Each text helper stores its claim and then itself before
                                // returning, so the entry written below references stored rows.
                                calendarEntry.watchword = Manager.this.createTextFromJSON(entryData.getJSONObject("watchword"), new Text());
                            }

                            // create the text data model
                            if (entryData.has("study_text")) {
                                calendarEntry.studytext = Manager.this.createTextFromJSON(entryData.getJSONObject("study_text"), new Text());
                            }

                            // create the third party text data model
                            if (entryData.has("third_party_text")) {
                                calendarEntry.thirdpartytext = Manager.this.createTextFromJSON(entryData.getJSONObject("third_party_text"), new Text());
                            }

                            // store the calendar entry model in the database
                            Manager.this.dbModel().calendarEntries().createOrUpdate(calendarEntry);

                            // Memorial days, holidays and references point back to the entry, so
                            // they are created only after the entry row exists; createOrUpdate
                            // replaces an entry with the same date key.
                            if (entryData.has("memorial_days_ek")) {
                                JSONArray memorialDaysEK = entryData.getJSONArray("memorial_days_ek");
                                for (int idx_memo = 0; idx_memo < memorialDaysEK.length(); ++idx_memo) {
                                    JSONObject memoDayData = memorialDaysEK.getJSONObject(idx_memo);

                                    MemorialDay memorialDay = new MemorialDay();
                                    // The EK and EBU lists differ only in this type tag, which
                                    // getCalendarEntryViewModelsByCalendarEntry uses to place EBU
                                    // days last.
                                    memorialDay.type = MemorialDay.Type.EK;
                                    memorialDay.calendarEntry = calendarEntry;

                                    Manager.this.createMemorialDayFromJSON(memoDayData, memorialDay);
                                }
                            }

                            if (entryData.has("memorial_days_ebu")) {
                                JSONArray memorialDaysEBU = entryData.getJSONArray("memorial_days_ebu");
                                for (int idx_memo = 0; idx_memo < memorialDaysEBU.length(); ++idx_memo) {
                                    JSONObject memoDayData = memorialDaysEBU.getJSONObject(idx_memo);

                                    MemorialDay memorialDay = new MemorialDay();
                                    memorialDay.type = MemorialDay.Type.EBU;
                                    memorialDay.calendarEntry = calendarEntry;

                                    Manager.this.createMemorialDayFromJSON(memoDayData, memorialDay);
                                }
                            }

                            if (entryData.has("holidays")) {
                                JSONArray holidays = entryData.getJSONArray("holidays");
                                for (int idx_holi = 0; idx_holi < holidays.length(); ++idx_holi) {
                                    JSONObject holidayData = holidays.getJSONObject(idx_holi);

                                    Holiday holiday = new Holiday();
                                    holiday.calendarEntry = calendarEntry;

                                    Manager.this.createHolidayFromJSON(holidayData, holiday);
                                }
                            }

                            // These references keep the entry link, which
                            // deleteCalendarEntriesBetween and cleanupModel use to find them.
                            if (entryData.has("bible_reading_references")) {
                                JSONArray refs = entryData.getJSONArray("bible_reading_references");
                                for (int idx_ref = 0; idx_ref < refs.length(); ++idx_ref) {
                                    JSONObject refData = refs.getJSONObject(idx_ref);

                                    Reference ref = new Reference();
                                    ref.calendarEntry = calendarEntry;

                                    Manager.this.createReferenceFromJSON(refData, ref);
                                }
                            }
                        }

                        Log.i(getClass().getSimpleName(), String.format("Stored %d calendar entries", calendarEntries.length()));

                    } catch (SQLException e) {
                        // The failing entry goes into the log; stored becomes false, but the
                        // method still goes on to the year watchwords.
                        Log.e(getClass().getName(), String.format("calendar entry: %s", calendarEntry), e);
                        stored = false;

                    } catch (JSONException e) {
                        Log.e(getClass().getName(), "", e);
                        stored = false;
                    }

                    // year watchwords
                    if (productsData.has("year_watchwords")) {
                        try {
                            JSONArray yearWatchwords = productsData.getJSONArray("year_watchwords");
                            for (int idx_y = 0; idx_y < yearWatchwords.length(); ++idx_y) {
                                JSONObject yearWatchwordData = yearWatchwords.getJSONObject(idx_y);
                                // Items without a year are skipped silently.
                                if (!yearWatchwordData.has("year")) {
                                    continue;
                                }

                                YearlyWatchword yearlyWatchword = new YearlyWatchword();
                                yearlyWatchword.year = yearWatchwordData.getInt("year");

                                if (yearWatchwordData.has("claim")) {
                                    yearlyWatchword.claim = Manager.this.createClaimFromJSON(yearWatchwordData.getJSONObject("claim"), new Claim());
                                }

                                // The claim, if any, is stored before this row, so the row can
                                // reference it.
                                Manager.this.dbModel().yearlyWatchwords().createOrUpdate(yearlyWatchword);
                            }

                            Log.i(getClass().getSimpleName(), String.format("Stored %d yearly watchwords", yearWatchwords.length()));

                        } catch (SQLException e) {
                            Log.e(getClass().getName(), "", e);
                            stored = false;

                        } catch (JSONException e) {
                            Log.e(getClass().getName(), "", e);
                            stored = false;
                        }
                    }

                    // Runs after all inserts inside the same batch, and also after failures,
                    // removing claims, texts and references left behind by the day deletes and
                    // replacements.
                    Manager.this.cleanupModel();

                    return stored;
                }
            });
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "", e);
        }

        return false;
    }

    /**
     * Fills the claim from whichever keys are present, creating its reference first so the claim
     * row can point to it, then inserts the claim. Errors are logged and the object is returned
     * anyway, so a caller may link a claim that was not stored.
     */
    private Claim createClaimFromJSON(JSONObject claimData, Claim claim) {
        try {
            // fill the claim data
            if (claimData.has("text")) {
                claim.text = claimData.getString("text");
            }

            if (claimData.has("reference")) {
                claim.reference = createReferenceFromJSON(claimData.getJSONObject("reference"), new Reference());
            }

            if (claimData.has("source")) {
                claim.source = claimData.getString("source");
            }

            // add the claim model to the database
            dbModel().claims().create(claim);

        } catch (JSONException e) {
            Log.e(getClass().getName(), "", e);

        } catch (SQLException e) {
            Log.e(getClass().getName(), "", e);
        }

        return claim;
    }

    /**
     * Copies text and link when present and inserts the row; callers set calendarEntry or
     * specification beforehand, so that link is stored with it.
     */
    private Reference createReferenceFromJSON(JSONObject refData, Reference ref) {
        try {
            if (refData.has("text")) {
                ref.text = refData.getString("text");
            }
            if (refData.has("link")) {
                ref.link = refData.getString("link");
            }

            dbModel().references().create(ref);

        } catch (JSONException e) {
            Log.e(getClass().getName(), "", e);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ref;
    }

    /**
     * Only the name comes from JSON; type and calendarEntry are set by the caller before this
     * insert.
     */
    private MemorialDay createMemorialDayFromJSON(JSONObject memoData, MemorialDay memorialDay) {
        try {
            if (memoData.has("name")) {
                memorialDay.name = memoData.getString("name");
            }

            dbModel().memorialDays().create(memorialDay);

        } catch (JSONException e) {
            Log.e(getClass().getName(), "", e);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return memorialDay;
    }

    /**
     * The specification is inserted before its references, which point back to it through
     * ref.specification and need its id.
     */
    private Specification createSpecificationFromJSON(JSONObject specData, Specification spec) {
        try {
            if (specData.has("text")) {
                spec.text = specData.getString("text");
            }

            dbModel().specifications().create(spec);

            if (specData.has("references")) {
                JSONArray refs = specData.getJSONArray("references");
                for (int idx = 0; idx < refs.length(); ++idx) {
                    Reference ref = new Reference();
                    ref.specification = spec;

                    createReferenceFromJSON(refs.getJSONObject(idx), ref);
                }
            }

        } catch (JSONException e) {
            Log.e(getClass().getName(), "", e);

        } catch (SQLException e) {
            Log.e(getClass().getName(), "", e);
        }

        return spec;
    }

    /**
     * Builds the specification and the claim first, each stored by its own helper, then inserts
     * the holiday that references them along with the calendar entry set by the caller.
     */
    private Holiday createHolidayFromJSON(JSONObject holidayData, Holiday holiday) {
        try {
            if (holidayData.has("name")) {
                holiday.name = holidayData.getString("name");
            }

            if (holidayData.has("specification")) {
                holiday.specification = createSpecificationFromJSON(
                        holidayData.getJSONObject("specification"),
                        new Specification()
                );
            }

            if (holidayData.has("claim")) {
                holiday.claim = createClaimFromJSON(holidayData.getJSONObject("claim"), new Claim());
            }

            dbModel().holidays().create(holiday);

        } catch (JSONException e) {
            Log.e(getClass().getName(), "", e);

        } catch (SQLException e) {
            Log.e(getClass().getName(), "", e);
        }

        return holiday;
    }

    /**
     * Missing keys leave the Text fields untouched; the claim is created before the text row that
     * references it.
     */
    private Text createTextFromJSON(JSONObject textData, Text text) {
        try {
            if (textData.has("number")) {
                text.number = textData.getInt("number");
            }
            if (textData.has("pre_text")) {
                text.pretext = textData.getString("pre_text");
            }
            if (textData.has("author")) {
                text.author = textData.getString("author");
            }
            if (textData.has("claim")) {
                text.claim = createClaimFromJSON(textData.getJSONObject("claim"), new Claim());
            }

            dbModel().texts().create(text);

        } catch (JSONException e) {
            Log.e(getClass().getName(), "", e);

        } catch (SQLException e) {
            Log.e(getClass().getName(), String.format("text: %s", text), e);
        }

        return text;
    }

    /**
     * All stored dates and normalizations use UTC; a TimeZone is looked up on each call.
     */
    public TimeZone modelTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * A fresh GregorianCalendar in the device's default zone, set to the current time, on each
     * call; callers that need UTC set the zone themselves, as several methods here do.
     */
    public Calendar createCalendar() {
        return new GregorianCalendar();
    }

    /**
     * Lazily acquires the ORMLite helper on first use; every database method goes through here,
     * and finish releases it.
     */
    public DatabaseModel dbModel() {
        if (_dbModel == null) {
            _dbModel = OpenHelperManager.getHelper(_context, DatabaseModel.class);
        }
        return _dbModel;
    }

    /**
     * Twelve pairs of thumbnail and full image; the first, plain white, uses the same drawable for
     * both.
     */
    private void initializeAvailableBackgroundImages() {
        _backgroundImages = new ArrayList<>();
        _backgroundImages.add(new BackgroundImage(R.drawable.background_white, R.drawable.background_white));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_aqua_1_thumbnail, R.drawable.background_aqua_1));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_leinwand_1_thumbnail, R.drawable.background_leinwand_1));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_metall_1_thumbnail, R.drawable.background_metall_1));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_papier_1_thumbnail, R.drawable.background_papier_1));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_schimmer_1_thumbnail, R.drawable.background_schimmer_1));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_schimmer_2_thumbnail, R.drawable.background_schimmer_2));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_schimmer_3_thumbnail, R.drawable.background_schimmer_3));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_schimmer_4_thumbnail, R.drawable.background_schimmer_4));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_striche_1_thumbnail, R.drawable.background_striche_1));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_verlauf_2_thumbnail, R.drawable.background_verlauf_2));
        _backgroundImages.add(new BackgroundImage(R.drawable.background_verlauf_3_thumbnail, R.drawable.background_verlauf_3));
    }

    public ArrayList<BackgroundImage> getAllAvailableBackgroundImages() {
        return _backgroundImages;
    }

    /**
     * No bounds check: index must lie in 0..11, otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public BackgroundImage getBackgroundImageByIndex(int index) {
        return _backgroundImages.get(index);
    }

    /**
     * Builds display rows for one entry in a fixed order: monthly claim, non-EBU memorial days,
     * holidays, watchword, study text, third-party text, bible-reading references, and finally the
     * EBU memorial days collected separately. toDisplay holds resource strings naming the enabled
     * content kinds; null shows everything, and the monthly claim appears only when toDisplay is
     * null. Sections that the entry lacks, or that have no claim, are skipped.
     */
    public List<CalendarEntryViewModel> getCalendarEntryViewModelsByCalendarEntry(CalendarEntry calendarEntry, ArrayList<String> toDisplay) {
        List<CalendarEntryViewModel> calendarEntryViewModels = new ArrayList<>();

        if (toDisplay == null && calendarEntry.monthlyClaim != null && calendarEntry.monthlyClaim.claim != null) {
            CalendarEntryViewModel viewModel = new CalendarEntryViewModel(
                    calendarEntry.monthlyClaim.claim.text,
                    calendarEntry.monthlyClaim.claim.reference.text,
                    _context.getString(R.string.monthly_claim),
                    true
                    );
            if (calendarEntry.monthlyClaim.claim.reference.link != null) {
                viewModel.setReferenceLink(calendarEntry.monthlyClaim.claim.reference.link);
            }

            calendarEntryViewModels.add(viewModel);
        }

        // EBU memorial days are gathered here and appended after every other section at the end.
        ArrayList<CalendarEntryViewModel> calendarEntryViewModelsEbu = new ArrayList<>();
        if (calendarEntry.memorialDays().size() > 0) {
            for (MemorialDay memorialDay : calendarEntry.memorialDays()) {
                CalendarEntryViewModel viewModel = new CalendarEntryViewModel(true);
                viewModel.setTextHeadline(memorialDay.name);

                // The enable check depends on the memorial day's type: EBU days use
                // CONTENT_MEMORIAL_EBU and all others CONTENT_MEMORIAL_EKD; a day whose kind is
                // disabled yields no row.
                if (memorialDay.type == MemorialDay.Type.EBU
                        && (toDisplay == null || toDisplay.contains(_context.getResources().getString(R.string.CONTENT_MEMORIAL_EBU)))) {
                    viewModel.setSpecialClaim(false);
                    calendarEntryViewModelsEbu.add(viewModel);

                } else if (memorialDay.type != MemorialDay.Type.EBU
                        && (toDisplay == null || toDisplay.contains(_context.getResources().getString(R.string.CONTENT_MEMORIAL_EKD)))) {
                    calendarEntryViewModels.add(viewModel);
                }
            }
        }

        if ((toDisplay == null || toDisplay.contains(_context.getResources().getString(R.string.CONTENT_HOLIDAYS)))
                && calendarEntry.holidays().size() > 0) {
            for (Holiday holiday : calendarEntry.holidays()) {
                // Holidays without a name are skipped, since the name is the row's headline.
                if (holiday.name == null) {
                    continue;
                }

                CalendarEntryViewModel viewModel = new CalendarEntryViewModel(true);
                viewModel.setTextHeadline(holiday.name);

                if (holiday.claim != null) {
                    viewModel.setTextClaim(holiday.claim.text);
                    viewModel.setTextReference(holiday.claim.reference.text);

                    if (holiday.claim.reference.link != null) {
                        viewModel.setReferenceLink(holiday.claim.reference.link);
                    }
                }

                if (holiday.specification != null) {
                    viewModel.setTextSpecification(holiday.specification.toLinkText(_context));
                }

                calendarEntryViewModels.add(viewModel);
            }
        }

        if ((toDisplay == null || toDisplay.contains(_context.getResources().getString(R.string.CONTENT_WATCHWORD)))
                && calendarEntry.watchword != null
                && calendarEntry.watchword.claim != null) {
            // Watchword and study text rows use the two-argument constructor with claim text and
            // reference text, plus an optional pre-text and reference link.
            CalendarEntryViewModel viewModel = new CalendarEntryViewModel(calendarEntry.watchword.claim.text, calendarEntry.watchword.claim.reference.text);

            if (calendarEntry.watchword.pretext != null) {
                viewModel.setTextPre(calendarEntry.watchword.pretext);
            }

            if (calendarEntry.watchword.claim.reference.link != null) {
                viewModel.setReferenceLink(calendarEntry.watchword.claim.reference.link);
            }

            calendarEntryViewModels.add(viewModel);
        }

        if ((toDisplay == null || toDisplay.contains(_context.getResources().getString(R.string.CONTENT_STUDY)))
                && calendarEntry.studytext != null
                && calendarEntry.studytext.claim != null) {
            CalendarEntryViewModel viewModel = new CalendarEntryViewModel(calendarEntry.studytext.claim.text, calendarEntry.studytext.claim.reference.text);

            if (calendarEntry.studytext.pretext != null) {
                viewModel.setTextPre(calendarEntry.studytext.pretext);
            }

            if (calendarEntry.studytext.claim.reference.link != null) {
                viewModel.setReferenceLink(calendarEntry.studytext.claim.reference.link);
            }

            calendarEntryViewModels.add(viewModel);
        }

        if ((toDisplay == null || toDisplay.contains(_context.getResources().getString(R.string.CONTENT_THIRD)))
                && calendarEntry.thirdpartytext != null
                && calendarEntry.thirdpartytext.claim != null) {
            // The source label starts as the literal "Quelle" and becomes the author when one is
            // set; an author of exactly "*" switches to a text-only row with no source and no
            // details.
            String source = "Quelle";
            if (calendarEntry.thirdpartytext.author != null) {
                source = calendarEntry.thirdpartytext.author;
            }

            CalendarEntryViewModel viewModel;

            if (! source.equals("*")) {
                viewModel = new CalendarEntryViewModel(calendarEntry.thirdpartytext.claim.text, source);
                StringBuilder builder = new StringBuilder();

                if (calendarEntry.thirdpartytext.author != null) {
                    // The details are built as HTML paragraphs, one for each present field, and
                    // passed through setReferenceLink; when none of the three fields is present,
                    // no link is set.
                    builder.append(String.format("<p><b>%s</b><br/>%s</p>", "Autor", calendarEntry.thirdpartytext.author));
                }

                if (calendarEntry.thirdpartytext.claim.reference != null && calendarEntry.thirdpartytext.claim.reference.text != null) {
                    builder.append(String.format("<p><b>%s</b><br/>%s</p>", "Gesangbuch", calendarEntry.thirdpartytext.claim.reference.text));
                }

                if (calendarEntry.thirdpartytext.claim.source != null) {
                    builder.append(String.format("<p><b>%s</b><br/>%s</p>", "Quelle", calendarEntry.thirdpartytext.claim.source));
                }

                if (builder.length() > 0) {
                    viewModel.setReferenceLink(builder.toString());
                }
            } else {
                viewModel = new CalendarEntryViewModel(calendarEntry.thirdpartytext.claim.text);
            }

            calendarEntryViewModels.add(viewModel);
        }

        if (calendarEntry.bibleReadingReferences().size() > 0) {
            Iterator<Reference> iter = calendarEntry.bibleReadingReferences().iterator();
            StringBuilder builder = new StringBuilder();

            // Example: references A, B and C produce the bible_reading label, a space, then A's
            // link, separator, B's link, separator, C's link; the separator is written only
            // between items.
            builder.append(String.format("%s ", _context.getString(R.string.bible_reading)));

            while (iter.hasNext()) {
                Reference refEntry = iter.next();
                builder.append(refEntry.toLink(_context));

                if (iter.hasNext()) {
                    builder.append(_context.getString(R.string.reference_separator));
                }
            }

            // This row shows only the specification text that holds the joined references.
            CalendarEntryViewModel viewModel = new CalendarEntryViewModel();
            viewModel.setTextSpecification(builder.toString());
            viewModel.setSpecificationOnly(true);

            calendarEntryViewModels.add(viewModel);
        }

        calendarEntryViewModels.addAll(calendarEntryViewModelsEbu);

        return calendarEntryViewModels;
    }

    /**
     * Shows every section, including the monthly claim, by passing a null filter.
     */
    public List<CalendarEntryViewModel> getCalendarEntryViewModelsByCalendarEntry(CalendarEntry calendarEntry) {
        return getCalendarEntryViewModelsByCalendarEntry(calendarEntry, null);
    }

    /**
     * Releases the helper only if it was acquired, pairing the release with the single getHelper
     * call in dbModel; clearing the field lets a later dbModel call acquire it again.
     */
    public void finish() {
        if (_dbModel != null) {
            OpenHelperManager.releaseHelper();
            _dbModel = null;
        }
    }

    /**
     * Kinds carried by ManagerEvent: IabHelperReady after billing setup, and PurchasingSucceeded
     * or PurchasingFailed from purchaseProduct.
     */
    public enum ManagerEventType {
        Initialized,
        IabHelperReady,
        PurchasingSucceeded,
        PurchasingFailed
    }

    /**
     * Inner, non-static class, so an instance can only be created with an enclosing Manager, as
     * the notifications in this class do.
     */
    public class ManagerEvent {
        private ManagerEventType _type;

        public ManagerEvent(ManagerEventType type) {
            _type = type;
        }

        public ManagerEventType type() {
            return _type;
        }
    }

    /**
     * Purchase outcome sent to observers; getPurchase may be null on a failure, and getResult
     * gives the billing response behind the event.
     */
    public class PurchaseEvent extends ManagerEvent {

        private Product _product;
        private Purchase _purchaseInfo;
        private IabResult _result;

        public PurchaseEvent(ManagerEventType eventType, Product product, IabResult result, Purchase info) {
            super(eventType);
            _product = product;
            _purchaseInfo = info;
            _result = result;
        }

        public Product getProduct() {
            return _product;
        }

        public IabResult getResult() {
            return _result;
        }

        public Purchase getPurchase() {
            return _purchaseInfo;
        }
    }
}
