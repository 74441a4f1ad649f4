/*
 * Holds a reference string that appears inside a specification's text, with an optional link. It
 * renders either as plain text or as an HTML anchor, and Specification substitutes that result
 * into its own text.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database model for a reference inside a calendar entry
 */
@DatabaseTable(tableName = Reference.TABLE_NAME)
public class Reference {

    public static final String TABLE_NAME = "references";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SPECIFICATION = "specification_id";
    public static final String COLUMN_CALENDAR_ENTRY = "calendarEntry_id";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private long id;

    /**
     * Both foreign keys may be null, so a reference can belong to a specification, to a calendar
     * entry, or to neither.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    public Specification specification;

    @DatabaseField(canBeNull = true, foreign = true)
    public CalendarEntry calendarEntry;

    @DatabaseField(canBeNull = false)
    public String text;

    @DatabaseField(canBeNull = true)
    public String link;

    public long getID() {
        return this.id;
    }

    @Override
    public String toString() {
        return String.format("[%s]: productId: %d, text: %s, link: %s", this.getClass().getName(), id, text, link);
    }

    /**
     * Text "T" with link "L" gives "T (L)". Without a link the result is just "T".
     */
    public String toText(Context context) {
        StringBuilder texts = new StringBuilder();

        texts.append(text);
        if (link != null) {
            texts.append(String.format(" (%s)", link));
        }

        return texts.toString();
    }

    /**
     * Text "T" with link "L" gives <a href="L">T</a>. Without a link the plain text is returned,
     * so the result suits HTML display in both cases.
     */
    public String toLink(Context context) {
        StringBuilder texts = new StringBuilder();

        if (link != null) {
            texts.append(String.format("<a href=\"%s\">%s</a>", link, this.text));
        } else {
            texts.append(text);
        }

        return texts.toString();
    }
}
