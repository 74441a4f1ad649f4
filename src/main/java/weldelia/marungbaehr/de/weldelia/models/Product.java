/*
 * OrmLite row for a purchasable product, keyed by its string id. The row can be filled from a JSON
 * object.
 */
package weldelia.marungbaehr.de.weldelia.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = Product.TABLE_NAME)
public class Product {
    public static final String PRODUCT_TYPE_WATCHWORD = "watchword";

    public static final String TABLE_NAME = "products";

    public static final String COLUMN_ID = "productId";
    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_PURCHASED = "purchased";

    /**
     * The id is natural rather than generated, so saving a product whose id already exists targets
     * that same row.
     */
    @DatabaseField(id = true, canBeNull = false, columnName = COLUMN_ID)
    public String productId = null;

    @DatabaseField(canBeNull = false, columnName = COLUMN_YEAR)
    public int year = 0;

    @DatabaseField(canBeNull = false, columnName = COLUMN_TYPE)
    public String type;

    @DatabaseField(canBeNull = false, columnName = COLUMN_VERSION)
    public int version = 0;

    @DatabaseField(canBeNull = false, columnName = COLUMN_PURCHASED)
    public boolean purchased = false;

    /**
     * Reads product_id, year, type and version as required keys and purchased as an optional one.
     * The id is lowercased, so ids that differ only in case map to one key. If a key is missing or
     * has the wrong type, a JSONException stops the reads at that point. Fields already read keep
     * their new values, later fields keep their old ones, and the error is only printed.
     */
    public void setDataFromJson(JSONObject jsonObject) {
        try {
            productId = jsonObject.getString("product_id").toLowerCase();
            year = jsonObject.getInt("year");
            type = jsonObject.getString("type");
            version = jsonObject.getInt("version");
            // Without the key, purchased keeps its current value, which is false for a new object.
            if (jsonObject.has("purchased")) {
                purchased = jsonObject.getBoolean("purchased");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
