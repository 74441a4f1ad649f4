/*
 * OrmLite row for a holiday tied to a calendar entry. It can carry a name, a claim and a
 * specification, and toText renders these as one plain text.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Holiday.TABLE_NAME)
public class Holiday {

    public static final String TABLE_NAME = "holidays";

    public static final String COLUMN_CALENDAR_ENTRY = "calendarEntry_id";
    public static final String COLUMN_SPECIFICATION = "specification_id";
    public static final String COLUMN_CLAIM = "claim_id";

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(foreign = true)
    public CalendarEntry calendarEntry;

    @DatabaseField(canBeNull = true)
    public String name;

    /**
     * Auto-refresh loads the specification and the claim with the row, following nested foreign
     * objects at most five levels deep, so toText can read them without separate queries.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 5, canBeNull = true)
    public Specification specification;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 5, canBeNull = true)
    public Claim claim;

    /**
     * Joins the parts with blank lines: name "N", claim text "C" and specification text "S" give
     * N, blank line, C, blank line, S. The specification always gets the leading blank line, so
     * with no name and no claim the result starts with two newlines.
     */
    public String toText(Context context) {
        StringBuilder texts = new StringBuilder();

        if (name != null) {
            texts.append(name);
        }

        if (claim != null) {
            if (name != null) {
                texts.append("\n\n");
            }

            texts.append(claim.toText(context));
        }

        if (specification != null) {
            texts.append(String.format("\n\n%s", specification.toText(context)));
        }

        return texts.toString();
    }
}
