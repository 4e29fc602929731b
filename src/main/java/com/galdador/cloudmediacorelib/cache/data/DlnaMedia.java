/*
 * Carries the fields shared by cached media items as a mutable bean. Every getter returns what its
 * setter last stored, with no checks or conversion, so strings start null and the numbers start at
 * 0 until set.
 */
package com.galdador.cloudmediacorelib.cache.data;

/**
 * A media item of the DLNA cache: the fields every cached item (or a local/cloud item turned into
 * one) carries.
 */
public class DlnaMedia {
    /**
     * Stays 0 until setDbId is called.
     */
    private long mDbId;
    private String mObjectId;
    private String mTitle;
    private String mUrl;
    private String mAlbum;
    private String mAlbumUrl;
    private String mFormat;
    /**
     * Stored exactly as given, with no unit conversion. An item whose size was never set also
     * reads 0.
     */
    private long mFileSize;
    /**
     * Held as text with no parsing, so whatever format the caller stores comes back unchanged.
     */
    private String mDateTaken;

    public long getDbId() {
        return mDbId;
    }

    public void setDbId(long dbId) {
        mDbId = dbId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getAlbumUrl() {
        return mAlbumUrl;
    }

    public void setAlbumUrl(String albumUrl) {
        mAlbumUrl = albumUrl;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public String getDateTaken() {
        return mDateTaken;
    }

    public void setDateTaken(String dateTaken) {
        mDateTaken = dateTaken;
    }
}
