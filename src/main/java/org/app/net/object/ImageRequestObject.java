/*
 * Holds the settings for one image request. The URL is fixed by the constructor and has no setter.
 * The save directory, file name, corner radius, scale size, scale width, timeout and context are
 * each read and written through a plain getter and setter. Numbers start at 0 and references at
 * null until set.
 */
package org.app.net.object;

import android.content.Context;

public class ImageRequestObject {

    private String url = null;

    private String saveFileDir = null;

    private String saveFileName = null;

    /**
     * Stored exactly as given. No setter here checks the range of this or the other numeric
     * fields, so 0 is the only sign that a value was never set.
     */
    private int roundCorner = 0;

    private int scaleSize = 0;

    private int scaleWidth = 0;

    private int timeout = 0;

    private Context context = null;

    public ImageRequestObject(String url) {
        this.url = url;
    }

    public int getScaleSize() {
        return scaleSize;
    }

    public void setScaleSize(int scaleSize) {
        this.scaleSize = scaleSize;
    }

    public void setSaveFileDir(String dir) {
        this.saveFileDir = dir;
    }

    public String getSaveFileDir() {
        return saveFileDir;
    }

    public void setSaveFileName(String fileName) {
        this.saveFileName = fileName;
    }

    public String getSaveFileName() {
        return saveFileName;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUrl() {
        return url;
    }

    public void setRoundCorner(int radius) {
        this.roundCorner = radius;
    }

    public int getRoundCorner() {
        return roundCorner;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public void setScaleWidth(int width) {
        this.scaleWidth = width;
    }

    public int getScaleWidth() {
        return scaleWidth;
    }

}
