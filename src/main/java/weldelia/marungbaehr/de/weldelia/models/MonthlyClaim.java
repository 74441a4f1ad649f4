/*
 * OrmLite row that links a month's claim to the claims table. Its text comes entirely from that
 * claim.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MonthlyClaim.TABLE_NAME)
public class MonthlyClaim {

    public final static String TABLE_NAME = "monthly_claims";

    public final static String COLUMN_ID = "id";
    public final static String COLUMN_CLAIM = "claim_id";

    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private long id;

    /**
     * The claim is non-null and auto-refreshed on load, so toText can call it directly. On an
     * object built by hand without a claim, toText throws NullPointerException.
     */
    @DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true)
    public Claim claim;

    @Override
    public String toString() {
        return String.format("[%s]: productId: %d", this.getClass().getName(), id);
    }

    public String toText(Context context) {
        return claim.toText(context);
    }
}
