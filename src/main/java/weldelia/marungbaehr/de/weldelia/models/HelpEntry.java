/*
 * Describes one entry of a help list. The entry either holds a link to open or asks to start the
 * tour, and it can be marked as coming from downloaded content.
 */
package weldelia.marungbaehr.de.weldelia.models;

public class HelpEntry {
    public String title;
    public String link = null;
    public boolean startTour = false;
    private boolean fromDownloaded = false;

    public boolean isFromDownloaded() {
        return fromDownloaded;
    }
    public void setFromDownloaded(boolean fromDownloaded) {
        this.fromDownloaded = fromDownloaded;
    }

    /**
     * Link entries leave startTour false. Tour entries get a null link, and fromDownloaded stays
     * false until its setter is called.
     */
    public HelpEntry(String title, String link) {
        this.title = title;
        this.link = link;
    }
    public HelpEntry(String title, boolean startTour) {
        this.title = title;
        this.link = null;
        this.startTour = startTour;
    }
}
