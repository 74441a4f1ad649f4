/*
 * Holds two ints, thumbnail and img, set together by the constructor.
 */
package weldelia.marungbaehr.de.weldelia.models;

public class BackgroundImage {
    public int thumbnail;
    public int img;

    public BackgroundImage(int thumbnail, int img) {
        this.thumbnail = thumbnail;
        this.img = img;
    }
}
