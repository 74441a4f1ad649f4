/*
 * Tests Manager's date-index lookups, its year-installed rule, product update and import rules,
 * and the building of view models, on a Manager created directly on the application. setUp swaps
 * API's private _instance for an anonymous API whose loadProducts returns served and whose
 * loadJsonProductsForPurchases returns answer, so each test scripts the server by filling those
 * fields. tearDown clears _instance again. The helpers build days as server JSON with dates in UTC
 * seconds and store them through storeJsonProductsData, asserting that each store succeeds.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntryViewModel;
import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.models.Product;
import weldelia.marungbaehr.de.weldelia.services.API;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The rules of Manager beneath the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {
    private Manager manager;
    /** What the server answers in place of the data server, for the import rules. */
    private JSONArray served;
    /**
     * This is the answer to a purchases request; serve replaces it, and null makes the import
     * fail.
     */
    private JSONObject answer;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // A new Manager on the application context is used, not the getInstance singleton.
        manager = new Manager(RuntimeEnvironment.getApplication());
        served = new JSONArray();
        answer = new JSONObject();
        // Reflection sets the private static field, so API calls made while the test runs reach
        // the anonymous subclass below.
        Field api = API.class.getDeclaredField("_instance");
        api.setAccessible(true);
        api.set(null, new API() {
            @Override
            public JSONArray loadProducts() {
                return served;
            }

            @Override
            public JSONObject loadJsonProductsForPurchases(HashMap<String, String> purchases) {
                return answer;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        Field api = API.class.getDeclaredField("_instance");
        api.setAccessible(true);
        // Setting the field back to null leaves no scripted API behind for later tests.
        api.set(null, null);
        AppHost.reset();
    }

    private static long seconds(int year, int month, int day) {
        // Returns midnight UTC of the date in seconds; 2024-01-02 gives 1704153600.
        return LocalDate.of(year, month, day).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    private static Date date(int year, int month, int day) {
        // Returns the same instant as a Date, multiplied by 1000 to get milliseconds.
        return new Date(seconds(year, month, day) * 1000);
    }

    /** A day with a watchword, and a monthly claim on the first of the month. */
    private static JSONObject day(int year, int month, int day, String watchword) throws Exception {
        JSONObject entry = new JSONObject("{watchword: {claim: {text: '" + watchword + "', reference: {text: 'Ps 1,1'}}}}");
        entry.put("date", seconds(year, month, day));
        // Only first-of-month days get a monthly claim, whose text names the month number, as in
        // Monat 2 for February.
        if (day == 1) {
            entry.put("monthly_claim", new JSONObject("{claim: {text: 'Monat " + month + "', reference: {text: 'Ps 2,1'}}}"));
        }
        return entry;
    }

    private void store(JSONObject... days) throws Exception {
        // All the days go into one calendar_entries array, and the store must report success.
        assertTrue(manager.storeJsonProductsData(new JSONObject().put("calendar_entries", new JSONArray(Arrays.asList(days)))));
    }

    private String watchwordOn(Date date) {
        CalendarEntry entry = manager.loadCalendarEntryAtAbsoluteIndexPosition(manager.readAbsoluteIndexPositionOfCalendarEntryDate(date));
        return entry.watchword.claim.text;
    }

    @Test
    public void absoluteIndexPositions() throws Exception {
        // With nothing stored, both index lookups give 0 and loading index 0 gives null.
        assertEquals(0, manager.readAbsoluteIndexPositionOfCalendarEntryDate(date(2024, 1, 2)));
        assertEquals(0, manager.readAbsoluteIndexPositionOfMonthlyClaimDate(date(2024, 1, 2)));
        assertNull(manager.loadCalendarEntryAtAbsoluteIndexPosition(0));

        store(day(2024, 1, 1, "a"), day(2024, 1, 2, "b"), day(2024, 1, 3, "c"), day(2024, 2, 1, "d"), day(2024, 2, 2, "e"));
        // A time fifteen hours into 2 January still gives that day's index, 1, so the index
        // depends only on the day.
        assertEquals(1, manager.readAbsoluteIndexPositionOfCalendarEntryDate(new Date(date(2024, 1, 2).getTime() + 15 * 3600 * 1000)));
        assertEquals("b", manager.loadCalendarEntryAtAbsoluteIndexPosition(1).watchword.claim.text);
        // Five days are stored, a at index 0 through e at index 4.
        assertEquals(5, manager.countCalendarEntries());

        // Only 1 January and 1 February carry monthly claims, so there are two; any January day
        // maps to 0 and any February day to 1.
        assertEquals(2, manager.countMonthlyClaims());
        assertEquals(0, manager.readAbsoluteIndexPositionOfMonthlyClaimDate(date(2024, 1, 31)));
        assertEquals(1, manager.readAbsoluteIndexPositionOfMonthlyClaimDate(date(2024, 2, 2)));
        // Monthly-claim index 1 is 1 February, whose watchword is d.
        assertEquals("d", manager.loadMonthlyClaimAtAbsoluteIndexPosition(1).watchword.claim.text);
        assertEquals(2, manager.loadMonthlyClaimsForYear(2024).size());
        assertEquals(Arrays.asList(2024), manager.loadAllAvailableYears());
        // Only 2024 has data, so 2025 has no year index and gives -1.
        assertEquals(-1, manager.readAbsoluteIndexPositionOfYear(2025));
    }

    @Test
    public void aYearCountsAsInstalledWithMoreThan360Days() throws Exception {
        List<JSONObject> days = new ArrayList<>();
        // 360 consecutive days from 1 January 2024, a leap year, end on 25 December.
        for (LocalDate d = LocalDate.of(2024, 1, 1); days.size() < 360; d = d.plusDays(1)) {
            days.add(day(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), "w"));
        }
        store(days.toArray(new JSONObject[0]));
        // The 2025 day shows that counting is per year.
        store(day(2025, 1, 1, "w"));
        assertEquals(360, manager.countCalendarEntriesForYear(2024));
        assertEquals(1, manager.countCalendarEntriesForYear(2025));
        // 360 is not more than 360, so the year is not yet installed; 30 December makes 361 and
        // the year counts.
        assertFalse(manager.productIsInstalledForYear(2024));

        store(day(2024, 12, 30, "w"));
        assertTrue(manager.productIsInstalledForYear(2024));
    }

    @Test
    public void updatableProductsAreNewUnpaidOrNewer() throws Exception {
        // W_2030 is upper-case and not stored; w_2031 has the same version 1 as its stored row;
        // w_2032 is newer than its stored 1; the last one has no product_id.
        served.put(new JSONObject("{product_id: 'W_2030', year: 2030, type: 'watchword', version: 3}"));
        served.put(new JSONObject("{product_id: 'w_2031', year: 2031, type: 'watchword', version: 1}"));
        served.put(new JSONObject("{product_id: 'w_2032', year: 2032, type: 'watchword', version: 2}"));
        served.put(new JSONObject("{year: 2033, type: 'watchword', version: 1}"));
        for (int year = 2031; year <= 2032; year++) {
            // 2031 and 2032 are stored as bought at version 1.
            Product paid = new Product();
            paid.productId = "w_" + year;
            paid.year = year;
            paid.type = "watchword";
            paid.version = 1;
            paid.purchased = true;
            manager.dbModel().products().create(paid);
        }

        List<Product> updatable = manager.checkForUpdatableProducts();
        // Only the new product and the newer one are returned, in that order; the same-version one
        // and the one without product_id are left out. The id comes back lower-cased as w_2030.
        assertEquals(2, updatable.size());
        assertEquals("w_2030", updatable.get(0).productId);
        assertEquals("w_2032", updatable.get(1).productId);
        // The newer product keeps the purchased flag from its stored row.
        assertTrue(updatable.get(1).purchased);
        // The new one is stored without its version and unpaid, so it is found again.
        assertEquals(0, manager.dbModel().products().queryForId("w_2030").version);
        assertEquals(2, manager.checkForUpdatableProducts().size());
    }

    private void serve(String productId, int version, boolean purchased, String type, String watchword) throws Exception {
        // Each served product is for 2024 and carries a single day, 5 May 2024, with the given
        // watchword.
        JSONObject product = new JSONObject().put("product_id", productId).put("year", 2024).put("type", type)
                .put("version", version).put("purchased", purchased)
                .put("data", new JSONObject().put("calendar_entries", new JSONArray().put(day(2024, 5, 5, watchword))));
        answer = new JSONObject().put("products", new JSONArray().put(product));
    }

    @Test
    public void importReplacesAYearOnlyWhenNewNewlyPurchasedOrNewer() throws Exception {
        HashMap<String, String> ask = new HashMap<>();
        // The 4 May day stored beforehand must be gone once the year is imported.
        store(day(2024, 5, 4, "left over"));

        serve("w_2024", 1, false, "watchword", "new");
        // The first import of w_2024 replaces the whole year, so only 5 May remains.
        assertTrue(manager.loadAndInsertProductsDataForPurchases(ask));
        assertEquals("new", watchwordOn(date(2024, 5, 5)));
        assertEquals(1, manager.countCalendarEntries());

        serve("w_2024", 1, false, "watchword", "same version");
        // With the same id, version and purchase state, nothing is imported and the old text
        // stays.
        manager.loadAndInsertProductsDataForPurchases(ask);
        assertEquals("new", watchwordOn(date(2024, 5, 5)));

        serve("w_2024", 1, true, "watchword", "purchased");
        // The same version, now marked purchased, is imported again.
        manager.loadAndInsertProductsDataForPurchases(ask);
        assertEquals("purchased", watchwordOn(date(2024, 5, 5)));

        serve("w_2024", 2, true, "watchword", "newer");
        // A higher version is imported again.
        manager.loadAndInsertProductsDataForPurchases(ask);
        assertEquals("newer", watchwordOn(date(2024, 5, 5)));

        serve("x_2024", 1, false, "other", "other type");
        // A product of another type is stored, but the watchword days stay as they were.
        assertTrue(manager.loadAndInsertProductsDataForPurchases(ask));
        assertEquals("newer", watchwordOn(date(2024, 5, 5)));
        assertEquals("other", manager.dbModel().products().queryForId("x_2024").type);

        // No answer at all makes the import report failure.
        answer = null;
        assertFalse(manager.loadAndInsertProductsDataForPurchases(ask));

        // A day that can't be read fails the import, and the year is imported again next time.
        serve("w_2024", 3, false, "watchword", "unread");
        // Version 3 is served twice, first with its only day lacking date and then readable, so
        // only the second attempt can count.
        answer.getJSONArray("products").getJSONObject(0).getJSONObject("data").getJSONArray("calendar_entries").getJSONObject(0).remove("date");
        assertFalse(manager.loadAndInsertProductsDataForPurchases(ask));
        serve("w_2024", 3, false, "watchword", "read");
        assertTrue(manager.loadAndInsertProductsDataForPurchases(ask));
        assertEquals("read", watchwordOn(date(2024, 5, 5)));
    }

    @Test
    public void storingADayReplacesItAndRemovesWhatNoLongerBelongsToAny() throws Exception {
        // The first version of 1 March has a holiday with a claim and a specification, a memorial
        // day, and a reading reference.
        JSONObject first = day(2024, 3, 1, "first");
        first.put("holidays", new JSONArray("[{name: 'Fest', claim: {text: 'c', reference: {text: 'Lk 1'}},"
                + " specification: {text: 'Lies Lk 2', references: [{text: 'Lk 2', link: 'https://x'}]}}]"));
        first.put("memorial_days_ek", new JSONArray("[{name: 'Gedenken'}]"));
        first.put("bible_reading_references", new JSONArray("[{text: 'Mt 1'}]"));
        store(first);
        // Storing the same date again replaces the day as a whole.
        store(day(2024, 3, 1, "second"));

        assertEquals(1, manager.countCalendarEntries());
        CalendarEntry entry = manager.loadCalendarEntryAtAbsoluteIndexPosition(0);
        assertEquals("second", entry.watchword.claim.text);
        assertEquals(0, entry.holidays().size());
        assertEquals(0, entry.memorialDays().size());
        assertEquals(0, entry.bibleReadingReferences().size());
        // Left: the new watchword's text and claim, and the new monthly claim with its claim.
        assertEquals(1, manager.dbModel().texts().countOf());
        assertEquals(1, manager.dbModel().monthlyClaims().countOf());
        // The two claims left are the watchword's and the monthly claim's; the holiday's claim and
        // specification are gone.
        assertEquals(2, manager.dbModel().claims().countOf());
        assertEquals(0, manager.dbModel().specifications().countOf());
    }

    /**
     * Each model is labelled by its headline, else its claim text, else its specification, so
     * every kind of row gets a label; null is passed on as toDisplay.
     */
    private List<String> shown(CalendarEntry entry, ArrayList<String> toDisplay) {
        List<String> shown = new ArrayList<>();
        for (CalendarEntryViewModel viewModel : manager.getCalendarEntryViewModelsByCalendarEntry(entry, toDisplay)) {
            shown.add(viewModel.textHeadline != null ? viewModel.textHeadline
                    : viewModel.textClaim != null ? viewModel.textClaim : viewModel.textSpecification);
        }
        return shown;
    }

    @Test
    public void viewModelsComeInTheirOrderAndOnlyOfTheChosenKinds() throws Exception {
        JSONObject full = day(2024, 6, 1, "Losung");
        full.put("study_text", new JSONObject("{pre_text: 'Jesus sprach', claim: {text: 'Lehrtext', reference: {text: 'Joh 1', link: 'https://j'}}}"));
        full.put("third_party_text", new JSONObject("{author: 'Autorin', claim: {text: 'Dritter', source: 'Buch', reference: {text: 'EG 5'}}}"));
        full.put("holidays", new JSONArray("[{name: 'Fest', claim: {text: 'Festtext', reference: {text: 'Lk 1'}}}, {claim: {text: 'ohne Namen', reference: {text: 'Lk 3'}}}]"));
        full.put("memorial_days_ek", new JSONArray("[{name: 'EK-Tag'}]"));
        full.put("memorial_days_ebu", new JSONArray("[{name: 'EBU-Tag'}]"));
        full.put("bible_reading_references", new JSONArray("[{text: 'Mt 1', link: 'https://m'}, {text: 'Mt 2'}]"));
        store(full);
        CalendarEntry entry = manager.loadCalendarEntryAtAbsoluteIndexPosition(0);

        // Indices into all follow the order asserted for shown(entry, null) just below.
        List<CalendarEntryViewModel> all = manager.getCalendarEntryViewModelsByCalendarEntry(entry);
        // The order is monthly claim, EK memorial day, holidays, watchword, study text, third
        // text, Bible reading, then EBU memorial day. The holiday without a name gives no row, and
        // the two readings share one specification row, linked only where a link was given.
        assertEquals(Arrays.asList("Monatsspruch", "EK-Tag", "Fest", "Losung", "Lehrtext", "Dritter",
                "Bibellese:  <a href=\"https://m\">Mt 1</a>; Mt 2", "EBU-Tag"), shown(entry, null));
        assertEquals("Jesus sprach", all.get(4).textPre);
        assertEquals("https://j", all.get(4).referenceLink);
        assertEquals("Autorin", all.get(5).textReference);
        // The third text's author goes into textReference, and its referenceLink holds an HTML
        // block of author, hymnbook reference and source.
        assertEquals("<p><b>Autor</b><br/>Autorin</p><p><b>Gesangbuch</b><br/>EG 5</p><p><b>Quelle</b><br/>Buch</p>", all.get(5).referenceLink);
        assertTrue(all.get(6).isSpecificationOnly);

        // Chosen names pick the kinds shown: Losung and Gedenktage EBU give the watchword and EBU
        // rows, and Gedenktage EKD gives the EK row. The Bible reading row appears in both, so the
        // list does not filter it.
        ArrayList<String> chosen = new ArrayList<>(Arrays.asList("Losung", "Gedenktage EBU"));
        assertEquals(Arrays.asList("Losung", "Bibellese:  <a href=\"https://m\">Mt 1</a>; Mt 2", "EBU-Tag"), shown(entry, chosen));
        chosen = new ArrayList<>(Arrays.asList("Gedenktage EKD"));
        assertEquals(Arrays.asList("EK-Tag", "Bibellese:  <a href=\"https://m\">Mt 1</a>; Mt 2"), shown(entry, chosen));
    }

    @Test
    public void aThirdTextByAnAsteriskShowsAlone() throws Exception {
        JSONObject star = day(2024, 6, 2, "Losung");
        star.put("third_party_text", new JSONObject("{author: '*', claim: {text: 'Nur der Text', reference: {text: 'EG 5'}}}"));
        store(star);
        // With no monthly claim on 2 June, the watchword is row 0 and the third text is row 1; an
        // author of * leaves only the claim, with no reference text and no link.
        CalendarEntryViewModel third = manager.getCalendarEntryViewModelsByCalendarEntry(manager.loadCalendarEntryAtAbsoluteIndexPosition(0)).get(1);
        assertEquals("Nur der Text", third.textClaim);
        assertNull(third.textReference);
        assertNull(third.referenceLink);
    }
}
