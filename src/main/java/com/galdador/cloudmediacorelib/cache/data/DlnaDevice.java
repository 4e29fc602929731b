package com.galdador.cloudmediacorelib.cache.data;

/**
 * A DLNA device found on the network. Type 1 is a media renderer, 2 a media server. isAcerDevice
 * is 1 for the vendor's own media server, 2 for servers browsed from their root, 0 otherwise.
 */
public class DlnaDevice {
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_SERVER = 2;

    private String mUuid;
    private String mDeviceName;
    private int mDeviceType;
    private int mAcerDevice;

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public int isAcerDevice() {
        return mAcerDevice;
    }

    public void setAcerDevice(int acerDevice) {
        mAcerDevice = acerDevice;
    }
}
