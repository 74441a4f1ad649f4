/*
 * Carries what a widget preview shows: the app widget id, the claim and source texts, and three
 * colours. The colours are set through the setters after construction.
 */
package weldelia.marungbaehr.de.weldelia.models;

/**
 * Model to setup the preview for a widget
 */
public class WidgetPreview {
    public int id; // id of the app widget
    public String textClaim;
    public String textSource;
    public int backgroundColor;
    public int linkColor;
    public int textColor;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setLinkColor(int linkColor) {
        this.linkColor = linkColor;
    }

    /**
     * The colours stay 0 until their setters are called.
     */
    public WidgetPreview(int id, String text, String source) {
        this.id = id;
        this.textClaim = text;
        this.textSource = source;
    }
}
