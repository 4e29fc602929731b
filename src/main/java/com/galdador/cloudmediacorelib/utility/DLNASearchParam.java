package com.galdador.cloudmediacorelib.utility;

/**
 * The media server the user is browsing, kept for the search screen: its uuid and name (null when
 * browsing the own library) and whether it is the vendor's media server.
 */
public class DLNASearchParam {
    public static String DEVICE_ID = null;
    public static String DEVICE_NAME = null;
    public static boolean MS_DEVICE = false;
}
