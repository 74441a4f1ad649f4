/*
 * OrmLite row for a memorial day on a calendar entry, with a required name and one of two type
 * codes. Its text form is just the name.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MemorialDay.TABLE_NAME)
public class MemorialDay {
    /**
     * The type column is non-null, so every stored row carries one of these two values.
     */
    public enum Type {
        EK,
        EBU
    }

    public static final String TABLE_NAME = "memorial_days";

    public static final String COLUMN_CALENDAR_ENTRY = "calendarEntry_id";

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(foreign = true)
    public CalendarEntry calendarEntry;

    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField(canBeNull = false)
    public Type type;

    public String toText(Context context) {
        return name;
    }
}
