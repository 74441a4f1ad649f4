/*
 * OrmLite row for a text whose embedded references are expanded on output. Each eagerly loaded
 * Reference child is rendered and substituted into the specification text, either as plain text
 * with its link or as an HTML anchor.
 */
package weldelia.marungbaehr.de.weldelia.models;

import android.content.Context;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import weldelia.marungbaehr.de.weldelia.utils.StringUtils;

@DatabaseTable(tableName = Specification.TABLE_NAME)
public class Specification {
    public static final String TABLE_NAME = "specifications";

    public static final String COLUMN_ID = "id";

    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private long id;

    @DatabaseField(canBeNull = true)
    public String text;

    /**
     * Eager loading fills the collection when the row is read, so both toText methods can iterate
     * it without a separate query.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Reference> _references;

    public ForeignCollection<Reference> references() {
        return this._references;
    }

    public String toText(Context context) {
        StringBuilder texts = new StringBuilder();

        texts.append(text);
        // The return value of StringUtils.replaceAll is ignored, so it must change the buffer in
        // place. The buffer, the reference's text and its rendered form are passed to it for each
        // reference in collection order.
        for (Reference reference : _references) {
            StringUtils.replaceAll(texts, reference.text, reference.toText(context));
        }

        return texts.toString();
    }

    public String toLinkText(Context context) {
        StringBuilder texts = new StringBuilder();

        texts.append(text);
        for (Reference reference : _references) {
            StringUtils.replaceAll(texts, reference.text, reference.toLink(context));
        }

        return texts.toString();
    }
}
