/*
 * Copies the fields of a route into a plain object and writes them to and reads them from a
 * Parcel, so the copy no longer follows its source route. The enabled and connecting flags exist
 * only on the copy: enabled starts true, connecting starts false, and their setters change them
 * locally.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.media.MediaRouter;

/**
 * A copy of a play-to route that can cross the binder to the activities. Route types: -2/-1 local
 * (-1 the default route), 0 cast device, 1 second display, 2 DLNA renderer, 3 cloud PC. Two
 * routes are equal when their ids are.
 */
public class PacrelableRouteInfo implements Parcelable {

    private String mId;
    private String mName;
    private int mRouteType;
    private boolean mIsDefault;
    private boolean mSelected;
    /**
     * Starts true for a copy of a RouteInfo; the Parcel constructor overwrites it with the value
     * that was written.
     */
    private boolean mEnabled = true;
    private boolean mConnecting;

    /**
     * Takes a one-time snapshot, so later changes to the route's name or selection are not seen by
     * this copy.
     */
    public PacrelableRouteInfo(MediaRouter.RouteInfo route) {
        mId = route.getId();
        mName = route.getName();
        mRouteType = route.getRouteType();
        mIsDefault = route.isDefault();
        mSelected = route.isSelected();
    }

    private PacrelableRouteInfo(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mRouteType = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false. This read order must match
        // writeToParcel field for field, or each value lands in the wrong field.
        mIsDefault = in.readInt() != 0;
        mSelected = in.readInt() != 0;
        mEnabled = in.readInt() != 0;
        mConnecting = in.readInt() != 0;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getRouteType() {
        return mRouteType;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void setConnecting(boolean connecting) {
        mConnecting = connecting;
    }

    @Override
    public boolean equals(Object o) {
        // An instance with a null id equals no object, itself included; hashCode maps it to 0.
        return o instanceof PacrelableRouteInfo && mId != null
                && mId.equals(((PacrelableRouteInfo) o).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mRouteType);
        dest.writeInt(mIsDefault ? 1 : 0);
        dest.writeInt(mSelected ? 1 : 0);
        dest.writeInt(mEnabled ? 1 : 0);
        dest.writeInt(mConnecting ? 1 : 0);
    }

    /**
     * Android locates this by the field name CREATOR, so it must stay public, static and named
     * exactly so.
     */
    public static final Parcelable.Creator<PacrelableRouteInfo> CREATOR = new Parcelable.Creator<PacrelableRouteInfo>() {
        @Override
        public PacrelableRouteInfo createFromParcel(Parcel in) {
            return new PacrelableRouteInfo(in);
        }

        @Override
        public PacrelableRouteInfo[] newArray(int size) {
            return new PacrelableRouteInfo[size];
        }
    };
}
