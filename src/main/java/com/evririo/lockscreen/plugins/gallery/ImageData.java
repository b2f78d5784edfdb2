/*
 * A plain value object for one gallery image: file path, numeric id and rotation angle in degrees,
 * with a title that no shown getter exposes.
 */
package com.evririo.lockscreen.plugins.gallery;

public class ImageData {
    private String mTitle;
    private String path;
    private int mID;
    private int angle;

    /**
     * Leaves the path and title null and the id and angle 0.
     */
    public ImageData() {
    }

    public ImageData(String title, String path, int id, int angle) {
        this.mTitle = title;
        this.path = path;
        this.mID = id;
        this.angle = angle;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return mID;
    }

    public int getAngle() {
        return angle;
    }

    @Override
    public String toString() {
        return "ImageData [" + "id:" + mID + "  path: " + path + "]";
    }
}
