/*
 * Maps one row of the calendar_entries table through ORMLite, keyed by its date. The monthly claim
 * and the single texts are foreign rows refreshed on load. Holidays, bible reading references and
 * memorial days are eager foreign collections filled along with the entry. getMemorialDays splits
 * the memorial days into two groups, and toText combines the loaded parts into one plain-text
 * block with localized headings, skipping each part that is null or empty.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

@DatabaseTable(tableName = CalendarEntry.TABLE_NAME)
public class CalendarEntry {
    public static final String TABLE_NAME = "calendar_entries";
    public static final String COLUMN_DATE = "date";

    /**
     * These names follow ORMLite's default naming for foreign columns, the field name plus "_id",
     * so queries can refer to those columns.
     */
    public static final String COLUMN_MONTHLY_CLAIM = "monthlyClaim_id";
    public static final String COLUMN_WATCHWORD = "watchword_id";
    public static final String COLUMN_STUDY_TEXT = "studytext_id";
    public static final String COLUMN_THIRD_PARTY_TEXT = "thirdpartytext_id";

    /**
     * The class is not static, so each instance belongs to an enclosing CalendarEntry; both lists
     * start empty.
     */
    public class MemorialDays {
        public ArrayList<MemorialDay> ebu;
        public ArrayList<MemorialDay> ek;

        public MemorialDays() {
            this.ebu = new ArrayList<>();
            this.ek = new ArrayList<MemorialDay>();
        }
    }

    /**
     * The date is the primary key and is stored as a long of epoch milliseconds, so there is at
     * most one row per exact instant.
     */
    @DatabaseField(id = true, dataType = DataType.DATE_LONG, columnName = COLUMN_DATE)
    private Date date;

    /**
     * Auto-refresh loads the referenced row's fields when the entry is read, following nested
     * foreign fields at most five levels deep; a null column leaves the field null.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 5)
    public MonthlyClaim monthlyClaim;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 5)
    public Text watchword;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 5)
    public Text studytext;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 5)
    public Text thirdpartytext;

    /**
     * Eager collections are loaded together with the entry, so iterating them needs no further
     * query.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Holiday> _holidays;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<Reference> _bibleReadingReferences;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<MemorialDay> _memorialDays;

    /**
     * ORMLite builds entries from rows through this no-argument constructor.
     */
    public CalendarEntry() {

    }

    public CalendarEntry(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return this.date;
    }

    public ForeignCollection<Holiday> holidays() {
        return this._holidays;
    }

    public ForeignCollection<Reference> bibleReadingReferences() {
        return this._bibleReadingReferences;
    }

    public ForeignCollection<MemorialDay> memorialDays() {
        return this._memorialDays;
    }

    @Override
    public String toString() {
        return String.format("[%s]: date: %s, monthly: %s, watchword: %s, studytext: %s, thirdpartytext: %s", getClass().getName(), this.date, this.monthlyClaim, this.watchword, this.studytext, this.thirdpartytext);
    }

    public MemorialDays getMemorialDays() {
        MemorialDays days = new MemorialDays();

        // Every memorial day that is not of type EBU counts as EK
        for (MemorialDay day : _memorialDays) {
            if (day.type == MemorialDay.Type.EBU) {
                days.ebu.add(day);
                continue;
            }

            days.ek.add(day);
        }

        return days;
    }

    /**
     * Builds chunks in a fixed order: monthly claim, non-EBU memorial days, holidays, watchword,
     * study text, bible reading, then EBU memorial days. For example, an entry with only a
     * watchword and a study text yields the watchword heading, a colon, a blank line and its text,
     * then two blank lines, then the study text laid out the same way.
     */
    public String toText(Context context) {
        ArrayList<String> textChunks = new ArrayList<>();

        if (this.monthlyClaim != null) {
            textChunks.add(String.format("%s:\n\n%s", context.getString(R.string.monthly_claim), this.monthlyClaim.toText(context)));
        }

        MemorialDays memorialDays = getMemorialDays();

        if (memorialDays.ek.size() > 0) {
            StringBuilder builder = new StringBuilder();

            builder.append(String.format("%s:", context.getString(R.string.memorial_days_ekd)));

            // Each item in a list chunk follows a blank line under the shared heading.
            for (MemorialDay day : memorialDays.ek) {
                builder.append(String.format("\n\n%s", day.toText(context)));
            }

            textChunks.add(builder.toString());
        }

        if (this._holidays.size() > 0) {
            StringBuilder builder = new StringBuilder();

            builder.append(String.format("%s:", context.getString(R.string.holidays)));

            for (Holiday holiday : this._holidays) {
                builder.append(String.format("\n\n%s", holiday.toText(context)));
            }

            textChunks.add(builder.toString());
        }

        if (this.watchword != null) {
            textChunks.add(String.format("%s:\n\n%s", context.getString(R.string.watchword), this.watchword.toText(context)));
        }

        if (this.studytext != null) {
            textChunks.add(String.format("%s:\n\n%s", context.getString(R.string.studytext), this.studytext.toText(context)));
        }

        if (this._bibleReadingReferences.size() > 0) {
            StringBuilder builder = new StringBuilder();

            // Unlike the other headings, no colon or newline is added, so the first reference
            // follows the label directly. References are joined by a comma and space, and the
            // hasNext check keeps a separator from trailing the last one.
            builder.append(String.format("%s", context.getString(R.string.bible_reading)));

            Iterator<Reference> it = this._bibleReadingReferences.iterator();

            while (it.hasNext()) {
                Reference reference = it.next();

                builder.append(reference.toText(context));

                if (it.hasNext()) {
                    builder.append(", ");
                }
            }

            textChunks.add(builder.toString());
        }

        if (memorialDays.ebu.size() > 0) {
            StringBuilder builder = new StringBuilder();

            builder.append(String.format("%s:", context.getString(R.string.memorial_days_ebu)));

            for (MemorialDay day : memorialDays.ebu) {
                builder.append(String.format("\n\n%s", day.toText(context)));
            }

            textChunks.add(builder.toString());
        }

        // Three newlines put two blank lines between consecutive chunks.
        return (StringUtils.join(textChunks.iterator(), "\n\n\n"));
    }
}
