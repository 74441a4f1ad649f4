/*
 * Opens the app's SQLite database through OrmLite, creates every model table on a fresh install,
 * migrates older schemas step by step, and hands out one cached DAO per model. The constructor
 * forces the database open, so onCreate or onUpgrade has finished before any caller can use a DAO.
 * onUpgrade reaches the DAOs through the same lazy accessors, which fill their fields on first
 * use. Each later call returns the stored instance. DATABASE_VERSION and the branches in onUpgrade
 * must stay in step: a new version needs a matching migration there and a matching table in
 * onCreate.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;

public class DatabaseModel extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "weldelia.db";
    /**
     * Raising this makes Android call onUpgrade with the stored version as oldVersion; every
     * version up to 4 has a branch there.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * DAO caches filled lazily by the accessors below. The second type argument is the id type, so
     * calendar entries and comments are keyed by Date, yearly watchwords by an Integer year and
     * products by their String id.
     */
    private Dao<CalendarEntry, java.util.Date> _calendarEntryDao = null;
    private Dao<MonthlyClaim, Long> _monthlyClaimDao = null;
    private Dao<Text, Long> _textDao = null;
    private Dao<Claim, Long> _claimDao = null;
    private Dao<Reference, Long> _referenceDao = null;
    private Dao<Specification, Long> _specificationDao = null;
    private Dao<Holiday, Long> _holidays = null;
    private Dao<MemorialDay, Long> _memorialDays = null;
    private Dao<YearlyWatchword, Integer> _yearlyWatchwords = null;
    private Dao<Product, String> _products = null;
    private Dao<Comment, Date> _comments = null;

    public DatabaseModel(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // getReadableDatabase opens or creates the file here, so SQLiteOpenHelper runs onCreate or
        // onUpgrade during construction rather than at the first query.
        Log.i(getClass().getSimpleName(), String.format("Database path %s", this.getReadableDatabase().getPath()));
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Runs only for a fresh database and builds all eleven tables at the current schema, so no
        // migration is replayed. A SQLException is rethrown unchecked, which makes opening the
        // helper fail.
        try {
            TableUtils.createTable(connectionSource, Claim.class);
            TableUtils.createTable(connectionSource, Holiday.class);
            TableUtils.createTable(connectionSource, MemorialDay.class);
            TableUtils.createTable(connectionSource, MonthlyClaim.class);
            TableUtils.createTable(connectionSource, Text.class);
            TableUtils.createTable(connectionSource, CalendarEntry.class);
            TableUtils.createTable(connectionSource, Reference.class);
            TableUtils.createTable(connectionSource, Specification.class);
            TableUtils.createTable(connectionSource, YearlyWatchword.class);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Comment.class);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(getClass().getSimpleName(), String.format("Upgrade database model from %d to %d", oldVersion, newVersion));

        try {
            // Version 2 stores dates as milliseconds since the epoch
            if (oldVersion < 2 && newVersion >= 2) {
                UpdateBuilder<CalendarEntry, Date> builderCalendar = this.calendarEntries().updateBuilder();
                // %% survives String.format as a literal %s for SQLite. strftime turns the stored
                // text date into seconds since the epoch, and *1000 yields milliseconds: a date
                // one day after the epoch becomes 86400 * 1000 = 86400000. The update has no where
                // clause, so every row of the table is rewritten.
                builderCalendar.updateColumnExpression("date", String.format("strftime('%%s',%s)*1000", "date"));
                int numberOfRowsCalendar = builderCalendar.update();
                Log.i(getClass().getSimpleName(), String.format("Upgraded %d calendar entries", numberOfRowsCalendar));

                // These columns point at calendar entries, whose ids are Dates. They get the same
                // conversion so they keep matching the rewritten calendar keys.
                UpdateBuilder<Holiday, Long> builderHoliday = this.holidays().updateBuilder();
                builderHoliday.updateColumnExpression(Holiday.COLUMN_CALENDAR_ENTRY, String.format("strftime('%%s',%s)*1000", Holiday.COLUMN_CALENDAR_ENTRY));
                int numberOfRowsHoliday = builderHoliday.update();
                Log.i(getClass().getSimpleName(), String.format("Upgraded %d holidays", numberOfRowsHoliday));

                UpdateBuilder<MemorialDay, Long> builderMemorialDay = this.memorialDays().updateBuilder();
                builderMemorialDay.updateColumnExpression(MemorialDay.COLUMN_CALENDAR_ENTRY, String.format("strftime('%%s',%s)*1000", MemorialDay.COLUMN_CALENDAR_ENTRY));
                int numberOfRowsMemorialDay = builderMemorialDay.update();
                Log.i(getClass().getSimpleName(), String.format("Upgraded %d memorial days", numberOfRowsMemorialDay));

                UpdateBuilder<Reference, Long> builderReference = this.references().updateBuilder();
                builderReference.updateColumnExpression(Reference.COLUMN_CALENDAR_ENTRY, String.format("strftime('%%s',%s)*1000", Reference.COLUMN_CALENDAR_ENTRY));
                int numberOfRowsReference = builderReference.update();
                Log.i(getClass().getSimpleName(), String.format("Upgraded %d references", numberOfRowsReference));
            }

            if (oldVersion < 3 && newVersion >= 3) {
                // Tables added in later versions are created only here and in onCreate, so
                // existing installs gain them without losing data.
                TableUtils.createTable(connectionSource, Product.class);
            }

            if (oldVersion < 4 && newVersion >= 4) {
                TableUtils.createTable(connectionSource, Comment.class);
            }
        } catch (SQLException exception) {
            Log.e(DatabaseModel.class.getName(), "Can't drop databases", exception);
            // Rethrowing lets SQLiteOpenHelper abandon its upgrade transaction and keep the old
            // version number, so the next open tries the migration again.
            throw new RuntimeException(exception);
        }
    }

    /**
     * All accessors share this pattern: the first call asks OrmLite for the DAO and stores it, and
     * later calls return the stored one. A failure in getDao surfaces as SQLException and leaves
     * the field null, so a later call tries again.
     */
    public Dao<CalendarEntry, Date> calendarEntries() throws SQLException {
        if (_calendarEntryDao == null) {
            _calendarEntryDao = getDao(CalendarEntry.class);
        }
        return _calendarEntryDao;
    }

    public Dao<Product, String> products() throws SQLException {
        if (_products == null) {
            _products = getDao(Product.class);
        }
        return _products;
    }

    public Dao<MonthlyClaim, Long> monthlyClaims() throws SQLException {
        if (_monthlyClaimDao == null) {
            _monthlyClaimDao = getDao(MonthlyClaim.class);
        }
        return _monthlyClaimDao;
    }

    public Dao<Text, Long> texts() throws SQLException {
        if (_textDao == null) {
            _textDao = getDao(Text.class);
        }
        return _textDao;
    }

    public Dao<Claim, Long> claims() throws SQLException {
        if (_claimDao == null) {
            _claimDao = getDao(Claim.class);
        }
        return _claimDao;
    }

    public Dao<Reference, Long> references() throws SQLException {
        if (_referenceDao == null) {
            _referenceDao = getDao(Reference.class);
        }
        return _referenceDao;
    }

    public Dao<Holiday, Long> holidays() throws SQLException {
        if (_holidays == null) {
            _holidays = getDao(Holiday.class);
        }
        return _holidays;
    }

    public Dao<MemorialDay, Long> memorialDays() throws SQLException {
        if (_memorialDays == null) {
            _memorialDays = getDao(MemorialDay.class);
        }
        return _memorialDays;
    }

    public Dao<Specification, Long> specifications() throws SQLException {
        if (_specificationDao == null) {
            _specificationDao = getDao(Specification.class);
        }
        return _specificationDao;
    }

    public Dao<YearlyWatchword, Integer> yearlyWatchwords() throws SQLException {
        if (_yearlyWatchwords == null) {
            _yearlyWatchwords = getDao(YearlyWatchword.class);
        }
        return _yearlyWatchwords;
    }

    public Dao<Comment, Date> comments() throws SQLException {
        if (_comments == null) {
            _comments = getDao(Comment.class);
        }
        return _comments;
    }

    @Override
    public void close() {
        super.close();
        _calendarEntryDao = null;
    }
}
