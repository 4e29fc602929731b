package com.galdador.cloudmediacorelib.cache.data;

/**
 * A video of the DLNA cache, also used as the player's playlist entry for local and cloud videos
 * (source 1 local, 2 cloud, 4 DLNA). Duration is in seconds.
 */
public class DlnaVideo extends DlnaMedia {
    private long mDuration;
    private int mSource;
    private int mPinStatus;
    private String mProtocolName;

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public int getSource() {
        return mSource;
    }

    public void setSource(int source) {
        mSource = source;
    }

    public int getPinStatus() {
        return mPinStatus;
    }

    public void setPinStatus(int pinStatus) {
        mPinStatus = pinStatus;
    }

    public String getProtocolName() {
        return mProtocolName;
    }

    public void setProtocolName(String protocolName) {
        mProtocolName = protocolName;
    }
}
