/*
 * Builds a version 1 database file by hand, with ORMLite creating nine tables and with rows keyed
 * by a date string, then opens the file through DatabaseModel so its upgrade runs. The asserts
 * check that the date became epoch milliseconds. They check that holidays, memorial days and
 * references still reach their entry through the converted key. They check that the products and
 * comments tables exist and are empty.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.Claim;
import weldelia.marungbaehr.de.weldelia.models.DatabaseModel;
import weldelia.marungbaehr.de.weldelia.models.Holiday;
import weldelia.marungbaehr.de.weldelia.models.MemorialDay;
import weldelia.marungbaehr.de.weldelia.models.MonthlyClaim;
import weldelia.marungbaehr.de.weldelia.models.Reference;
import weldelia.marungbaehr.de.weldelia.models.Specification;
import weldelia.marungbaehr.de.weldelia.models.Text;
import weldelia.marungbaehr.de.weldelia.models.YearlyWatchword;

/** DatabaseModel's upgrade of a version 1 file, with dates as text, to version 4. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    @Test
    public void version1DatesBecomeMillisecondsAndTheNewTablesAreMade() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file is made at the path the model is expected to open, weldelia.db in the app's
        // database folder.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("weldelia.db"), null);
        AndroidConnectionSource source = new AndroidConnectionSource(old);
        for (Class<?> table : new Class<?>[] {Claim.class, Holiday.class, MemorialDay.class, MonthlyClaim.class,
                Text.class, CalendarEntry.class, Reference.class, Specification.class, YearlyWatchword.class}) {
            // The tables come from the current model classes; only the date columns are then
            // filled with text.
            TableUtils.createTable(source, table);
        }
        String day = "2024-01-02 00:00:00";
        old.execSQL("INSERT INTO calendar_entries (date) VALUES (?)", new Object[] {day});
        // Child rows point to their entry by the same date string, which the upgrade must convert
        // along with the entry's own date.
        old.execSQL("INSERT INTO holidays (calendarEntry_id, name) VALUES (?, ?)", new Object[] {day, "Fest"});
        old.execSQL("INSERT INTO memorial_days (calendarEntry_id, name, type) VALUES (?, ?, ?)", new Object[] {day, "Tag", "EK"});
        // The name references is an SQL keyword, so the table name is quoted with backticks.
        old.execSQL("INSERT INTO `references` (calendarEntry_id, text) VALUES (?, ?)", new Object[] {day, "Mt 1"});
        // Setting version 1 and closing the file before DatabaseModel opens it makes the open
        // helper run the upgrade from 1.
        old.setVersion(1);
        old.close();

        DatabaseModel model = new DatabaseModel(context);
        CalendarEntry entry = model.calendarEntries().queryForAll().get(0);
        // The text 2024-01-02 00:00:00 read as UTC is 1704153600 seconds, which is 1704153600000
        // ms.
        assertEquals(1704153600000L, entry.getDate().getTime());
        assertEquals(1, entry.holidays().size());
        assertEquals(1, entry.memorialDays().size());
        assertEquals(1, entry.bibleReadingReferences().size());
        // A count of zero shows the new tables were made, since counting rows in a missing table
        // throws.
        assertEquals(0, model.products().countOf());
        assertEquals(0, model.comments().countOf());
        model.close();
    }
}
