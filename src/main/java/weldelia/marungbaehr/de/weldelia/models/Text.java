/*
 * OrmLite row for a numbered text built on a claim. The claim can be preceded by a lead-in and
 * followed by an author line.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Text.TABLE_NAME)
public class Text {

    public final static String TABLE_NAME = "texts";

    public final static String COLUMN_ID = "id";
    public final static String COLUMN_CLAIM = "claim_id";

    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private long id;

    @DatabaseField(canBeNull = true)
    public int number;

    @DatabaseField(canBeNull = true)
    public String pretext;

    @DatabaseField(canBeNull = true)
    public String author;

    /**
     * The claim is required and auto-refreshed up to five nested levels, so toText can render it
     * right after loading.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 5)
    public Claim claim;

    public long getID() {
        return this.id;
    }

    @Override
    public String toString() {
        return String.format("[%s]: productId: %d, number: %d, pretext: %s, author: %s, claim: %s", this.getClass().getName(), this.id, this.number, this.pretext, this.author, this.claim);
    }

    /**
     * Pretext "P", claim text "C" and author "A" give "P: C", then a blank line, then " - A". A
     * null pretext or author is left out.
     */
    public String toText(Context context) {
        StringBuilder texts = new StringBuilder();

        if (pretext != null) {
            texts.append(String.format("%s: ", pretext));
        }

        texts.append(claim.toText(context));

        if (author != null) {
            texts.append(String.format("\n\n - %s", author));
        }

        return texts.toString();
    }
}
