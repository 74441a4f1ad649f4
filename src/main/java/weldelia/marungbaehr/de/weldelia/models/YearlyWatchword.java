/*
 * OrmLite row that stores a claim per year. The year itself is the primary key, so each year has
 * at most one row.
 */
package weldelia.marungbaehr.de.weldelia.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = YearlyWatchword.TABLE_NAME)
public class YearlyWatchword {
    public final static String TABLE_NAME = "yearly_watchwords";

    public final static String COLUMN_CLAIM = "claim_id";

    @DatabaseField(id = true)
    public int year;

    /**
     * Auto-refreshed, so the claim's data is present as soon as the row is read.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public Claim claim;
}
