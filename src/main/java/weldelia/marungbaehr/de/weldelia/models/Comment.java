package weldelia.marungbaehr.de.weldelia.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A note on one day. The date is the primary key, so a day has at most one note; Manager keeps it
 * at UTC midnight.
 */
@DatabaseTable(tableName = Comment.TABLE_NAME)
public class Comment {
    public static final String TABLE_NAME = "comments";
    public static final String COLUMN_DATE = "date";

    @DatabaseField(id = true, dataType = DataType.DATE_LONG, columnName = COLUMN_DATE)
    private Date date;

    @DatabaseField(canBeNull = false)
    private String text;

    /**
     * Needed by ORMLite to build instances when reading rows.
     */
    public Comment() {

    }

    public Comment(Date date, String text) {
        this.date = date;
        this.text = text;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getText() {
        return this.text;
    }
}
