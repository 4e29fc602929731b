/*
 * Holds one search hit as a mutable bean whose setters store values as given. The group id is kept
 * as text rather than as the enum, so callers convert between the two themselves.
 */
package com.galdador.cloudmediacorelib.cache.data;

/**
 * One hit of a media server search. The group id is the GroupId ordinal as a string.
 */
public class DlnaSearchResult {
    /**
     * Ordinals are 0 for CONTAINER and 1 for VIDEO. Reordering or inserting constants would change
     * the strings meant for mGroupId and break matches against values already stored.
     */
    public enum GroupId {
        CONTAINER, VIDEO
    }

    private long mDbId;
    private String mGroupId;
    private String mItemName;
    private String mUrl;
    private String mAlbumUrl;
    private String mVideoAlbum;
    private String mFormat;
    private String mDateTaken;
    private long mFileSize;
    /**
     * Stays 0 until set, which is the same value a zero-length item has.
     */
    private long mMusicDuration;

    public long getDbId() {
        return mDbId;
    }

    public void setDbId(long dbId) {
        mDbId = dbId;
    }

    /**
     * Returns the raw string, so a check for a video compares it with
     * String.valueOf(GroupId.VIDEO.ordinal()), which is "1". It is null until setGroupId is
     * called.
     */
    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String itemName) {
        mItemName = itemName;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getAlbumUrl() {
        return mAlbumUrl;
    }

    public void setAlbumUrl(String albumUrl) {
        mAlbumUrl = albumUrl;
    }

    public String getVideoAlbum() {
        return mVideoAlbum;
    }

    public void setVideoAlbum(String videoAlbum) {
        mVideoAlbum = videoAlbum;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public String getDateTaken() {
        return mDateTaken;
    }

    public void setDateTaken(String dateTaken) {
        mDateTaken = dateTaken;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /** Duration in seconds (the name is shared with the music app). */
    public long getMusicDuration() {
        return mMusicDuration;
    }

    public void setMusicDuration(long musicDuration) {
        mMusicDuration = musicDuration;
    }
}
