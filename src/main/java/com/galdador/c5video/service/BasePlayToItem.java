package com.galdador.c5video.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The key of one item to play on a remote display: its database id and source. PlayToService
 * loads the full PlayToItem from it when the item is played.
 */
public class BasePlayToItem implements Parcelable {

    public long mDBid;
    public int mMediaSource;
    public int mMediaType;

    /** Media type 2 (video), as the PlayToItems of this app; 0 would mean a photo. */
    public BasePlayToItem(long dbId, int source) {
        mDBid = dbId;
        mMediaSource = source;
        mMediaType = 2;
    }

    protected BasePlayToItem(Parcel in) {
        mDBid = in.readLong();
        mMediaSource = in.readInt();
        mMediaType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDBid);
        dest.writeInt(mMediaSource);
        dest.writeInt(mMediaType);
    }

    public static final Parcelable.Creator<BasePlayToItem> CREATOR = new Parcelable.Creator<BasePlayToItem>() {
        @Override
        public BasePlayToItem createFromParcel(Parcel in) {
            return new BasePlayToItem(in);
        }

        @Override
        public BasePlayToItem[] newArray(int size) {
            return new BasePlayToItem[size];
        }
    };
}
