/*
 * Parcelable description of one media item to cast, with its type, source, database id, title,
 * URL, object id, thumbnail URL and protocol name, plus mTransUrl, the playable URL filled in
 * during loading. The full constructor turns a null object id, thumbnail or protocol name into an
 * empty string. writeToParcel and readFromParcel must keep the same field order. mTransUrl is not
 * parcelled, so an unparcelled copy has it null and is played from mUrl unless it is resolved
 * again.
 */
package com.galdador.c5video.service;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayToItem implements Parcelable {

    public int mMediaType;
    public String mTitle;
    public String mUrl;
    public int mMediaSource;
    public long mDbid;
    /**
     * Starts as an empty string, which the URL loader turns into null before use.
     */
    public String mObjectID = "";
    public String mThumbUrl = "";
    public String mProtocolName = "";
    
    // trans url for transcoding url
    public String mTransUrl;

    public PlayToItem() {}
        
    public PlayToItem(int mediaType, int mediaSource, long dbid, String title, String url, String objectID, String thumbUrl, String protocolName) {
        mMediaType = mediaType;
        mTitle = title;
        mUrl = url;
        mDbid = dbid;
        mMediaSource = mediaSource;
        if (objectID != null) {
        	mObjectID = objectID;
        }
        if (thumbUrl != null) {
        	mThumbUrl = thumbUrl;
        }
        if (protocolName != null) {
        	mProtocolName = protocolName;
        }
    }
    
    public PlayToItem(int mediaType, int mediaSource, long dbid, String title, String url, String objectID, String protocolName) {
        // Passes a null thumbnail URL, so mThumbUrl stays an empty string.
        this(mediaType, mediaSource, dbid, title, url, objectID, null, protocolName);
    }

    private PlayToItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        // mTransUrl is left out, and each label runs straight into its value with no separator.
        StringBuilder info = new StringBuilder();
        info.append("mMediaType").append(mMediaType);
        info.append("\nmTitle").append(mTitle);
        info.append("\nmUrl").append(mUrl);
        info.append("\nmMediaSource").append(mMediaSource);
        info.append("\nmDbid").append(mDbid);
        info.append("\nmObjectID").append(mObjectID);
        info.append("\nmThumbUrl").append(mThumbUrl);
        info.append("\nmProtocolName").append(mProtocolName);
        return info.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes two ints, a long, then five strings; readFromParcel reads them in the same order,
        // and reordering either side misreads every later field.
        dest.writeInt(mMediaType);
        dest.writeInt(mMediaSource);
        dest.writeLong(mDbid);
        dest.writeString(mTitle);
        dest.writeString(mUrl);
        dest.writeString(mObjectID);
        dest.writeString(mThumbUrl);
        dest.writeString(mProtocolName);
    }

    public void readFromParcel(Parcel in) {
        mMediaType = in.readInt();
        mMediaSource = in.readInt();
        mDbid = in.readLong();
        mTitle = in.readString();
        mUrl = in.readString();
        mObjectID = in.readString();
        mThumbUrl = in.readString();
        mProtocolName = in.readString();
    }

    public static final Parcelable.Creator<PlayToItem> CREATOR = new Parcelable.Creator<PlayToItem>() {
        @Override
        public PlayToItem createFromParcel(Parcel in) {
            return new PlayToItem(in);
        }

        @Override
        public PlayToItem[] newArray(int size) {
            return new PlayToItem[size];
        }
    };

}
