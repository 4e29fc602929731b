/*
 * Holds one container row read from or written to the DLNA cache, with plain getters and setters
 * and no checks.
 */
package com.galdador.cloudmediacorelib.cache.data;

/**
 * A folder (container) of a media server, as cached by DBManager.
 */
public class DlnaContainer {
    /**
     * The cache's _id, drawn from the same sequence as video ids; 0 until set.
     */
    private long mDbId;
    /**
     * Stored in the object_id column, and matched by updateContainerAlbum.
     */
    private String mContainerId;
    private String mTitle;
    private String mAlbumUrl;
    private long mChildCount;
    /**
     * A null value here is stored as NULL, which matches any media type in DBManager's filtered
     * queries.
     */
    private String mMediaType;

    public long getDbId() {
        return mDbId;
    }

    public void setDbId(long dbId) {
        mDbId = dbId;
    }

    public String getContainerId() {
        return mContainerId;
    }

    public void setContainerId(String containerId) {
        mContainerId = containerId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getAlbumUrl() {
        return mAlbumUrl;
    }

    public void setAlbumUrl(String albumUrl) {
        mAlbumUrl = albumUrl;
    }

    public long getChildCount() {
        return mChildCount;
    }

    public void setChildCount(long childCount) {
        mChildCount = childCount;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }
}
