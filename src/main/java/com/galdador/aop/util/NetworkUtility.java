/*
 * Answers two questions about this device's network. Whether a connection is active is checked
 * through the held Context's ConnectivityManager, so it needs an instance. The device address is
 * found by a static walk over all network interfaces, which returns the first match in the order
 * the system lists them.
 */
package com.galdador.aop.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state and addresses of this device.
 */
public class NetworkUtility {
    private final Context mContext;

    public NetworkUtility(Context context) {
        mContext = context;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network are both reported as
        // not connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The first non-loopback address of this device (IPv4 or IPv6), or "" when there is none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Skips loopback addresses and addresses of the other family: with useIPv4
                    // true only an Inet4Address passes, and with false only a non-IPv4 (IPv6)
                    // address passes.
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    // Strips an IPv6 zone suffix; for example fe80::1%wlan0 becomes fe80::1.
                    int zone = host.indexOf('%');
                    return zone < 0 ? host : host.substring(0, zone);
                }
            }
        } catch (SocketException e) {
            // no address
        } catch (NullPointerException e) {
            // no interfaces
        }
        // Reached when no interface has a matching address or when the lookup threw.
        return "";
    }
}
