/*
 * Holds the string keys and integer codes that sending and receiving code must agree on: action
 * names, keys for extra values carried with an action, bit flags for migration and data sync, and
 * numeric action types for a background service. Nothing here keeps state or runs logic. Every
 * member is a compile-time constant, so Java copies the value into the code that uses it, and a
 * changed value only takes effect there once that code is recompiled. The flag sets combine by
 * bitwise OR. For example, credential read plus credential write in the nested sync-type class
 * gives 0x01 | 0x02 = 0x03.
 */
package com.galdador.aop.util.internal;

public class Action {

    // Internal Actions
    public final static String ACTION_KILL_RCS_PROCESS = "com.galdador.aop.action.ACTION_KILL_RCS_PROCESS";
    public final static String ACTION_IO_RCS_INFO = "com.galdador.aop.action.ACTION_IO_RCS_INFO";
    /**
     * The values do not follow one pattern from the field names: the ones above keep an ACTION_
     * prefix inside the string, while this one and the credential and preference ones below drop
     * it. Copy the literal rather than rebuilding it from the name.
     */
    public final static String ACTION_REQUEST_CREDENTIAL = "com.galdador.aop.action.REQUEST_CREDENTIAL";
    public final static String ACITON_UPDATE_CREDENTIAL = "com.galdador.aop.action.UPDATE_CREDENTIAL";
    public final static String ACTION_REQUEST_PREFRENCE_DB = "com.galdador.aop.action.REQUEST_PREFRENCE_DB";
    public final static String ACTION_UPDATE_PREFERENCE_DB = "com.galdador.aop.action.UPDATE_PREFERENCE_DB";
    public final static String ACTION_DATA_SYNC = "com.galdador.aop.action.ACTION_DATA_SYNC";

    // Extras
    // Common
    public final static String EXTRA_SENDER_PACKAGE_NAME = "com.galdador.aop.extra.PACKAGE_NAME";
    // Credential related
    public final static String EXTRA_CREDENTIAL_MAIN = "com.galdador.aop.extra.CREDENTIAL_MAIN";
    public final static String EXTRA_CREDENTIAL_USERDATA = "com.galdador.aop.extra.CREDENTIAL_USERDATA";
    public final static String EXTRA_CREDENTIAL_DEVICE_ID = "com.galdador.aop.extra.CREDENTIAL_DEVICE_ID";
    public final static String EXTRA_CREDENTIAL_DEVICE_SECRET = "com.galdador.aop.extra.CREDENTIAL_DEVICE_SECRET";
    public final static String EXTRA_CREDENTIAL_DEVICE_TOKEN = "com.galdador.aop.extra.CREDENTIAL_DEVICE_TOKEN";
    public final static String EXTRA_CREDENTIAL_DEVICE_CLEAR = "com.galdador.aop.extra.CREDENTIAL_DEVICE_CLEAR";
    public final static String EXTRA_USER_ID = "com.galdador.aop.extra.USER_ID";
    public final static String EXTRA_MIGRATE_OPTION = "com.galdador.aop.extra.MIGRATE_OPTION";
    /**
     * Each migration option sets a single bit, so several can be passed together in one int. CLEAR
     * is 0 and sets no bit, so it only means no option and vanishes when ORed with others. Test
     * for it by equality, not by masking.
     */
    public final static int MIGRATE_OPTION_CLEAR = 0x00;
    public final static int MIGRATE_OPTION_USERDATA_BIN = 0x01;
    public final static int MIGRATE_OPTION_MAIN_BIN = 0x02;
    public final static int MIGRATE_OPTION_CREDENTIAL_CLEAR = 0x04;
    public final static int MIGRATE_OPTION_CREDENTIAL_SECRET = 0x08;
    public final static int MIGRATE_OPTION_CREDENTIAL_ID = 0x10;
    public final static int MIGRATE_OPTION_CREDENTIAL_TOKEN = 0x20;
    public final static int MIGRATE_OPTION_PREFERENCE_DB = 0x40;
    /**
     * Union of the seven single-bit options: 0x01|0x02|0x04|0x08|0x10|0x20|0x40 = 0x7F (127).
     * MIGRATE_OPTION_CLEAR adds nothing because it is 0.
     */
    public final static int MIGRATE_OPTION_ALL = MIGRATE_OPTION_USERDATA_BIN
            | MIGRATE_OPTION_MAIN_BIN | MIGRATE_OPTION_CREDENTIAL_CLEAR |
            MIGRATE_OPTION_CREDENTIAL_SECRET | MIGRATE_OPTION_CREDENTIAL_ID |
            MIGRATE_OPTION_CREDENTIAL_TOKEN | MIGRATE_OPTION_PREFERENCE_DB;
    // RCS related
    public final static String EXTRA_RCS_PACKAGE_NAME = "com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME";
    public final static String EXTRA_RCS_IO_TYPE = "com.galdador.aop.extra.EXTRA_RCS_IO_TYPE";
    public final static String EXTRA_RCS_STATUS = "com.galdador.aop.extra.EXTRA_RCS_STATUS";
    public final static String EXTRA_RCS_TITLE_ID = "com.galdador.aop.extra.EXTRA_RCS_TITLE_ID";
    public final static String EXTRA_RCS_VERSION = "com.galdador.aop.extra.EXTRA_RCS_VERSION";

    public final static String EXTRA_PREFERENCE_DATABASE = "com.galdador.aop.extra.PREFERENCE_DATABASE";

    /**
     * 
     * @hide
     */
    public final static String EXTRA_BEST_RCS_PACKAGE_NAME = "com.galdador.aop.extra.EXTRA_BEST_RCS_PACKAGE_NAME";

    public static final String EXTRA_NEED_TO_REPORT_DIFFERENT_NETWORK = "com.galdador.aop.extra.EXTRA_NEED_TO_REPORT_DIFFERENT_NETWORK";

    // Internal Constants for
    // service

    public final static int ACTION_TYPE_INVALID = 0;

    public final static String EXTRA_DATA_SYNC_TYPE = "com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE";

    /**
     * These action types share one int space with ACTION_TYPE_INVALID (0), so a new code must
     * differ from every listed one. They mix decimal and hex: 161 to 164 are 0xA1 to 0xA4, just
     * below the hex codes that start at 0xA6.
     */
    public final static int ACTION_TYPE_SAVE_PLAYLIST_XML = 25;
    public final static int ACTION_TYPE_DELETE_FROM_XML = 32;
    public final static int ACTION_TYPE_UPDATE_NETWORK_STATE = 161;
    public final static int ACTION_TYPE_LOGOUT = 162;
    public final static int ACTION_TYPE_REGISTRATION_RETRY = 163;
    public final static int ACTION_TYPE_EVENT_REPORT = 164;
    public final static int ACTION_TYPE_CHANGE_MM_THUMBNAIL_LOCATION = 0xAB;
    public final static int ACTION_TYPE_ENSURE_DATASET_ROBUSTNESS = 0xA6;
    public final static int ACTION_TYPE_UPDATE_MOBILE_NETWORK_SYNC = 0xA7;
    public final static int ACTION_TYPE_UPDATE_NETWORK_SYNC_SETTINGS = 0xA8;
    public final static int ACTION_TYPE_PROCESS_PICSTREAM_MIGRATION = 0xAA;
    public final static int ACTION_TYPE_MOVE_PICSTREAM_TO_EXTERNAL_STOREAGE = 0xAC;
    public final static int ACTION_TYPE_SET_PICSTREAM_TO_INTERNAL_STOREAGE = 0xAD;
    public final static int ACTION_TYPE_REVISE_EXTERNAL_PICSTREAM_PATH = 0xAE;
    /**
     * 0xAF is 175. This int code and the ACTION_DATA_SYNC string are separate constants of
     * different types, so one cannot stand in for the other.
     */
    public final static int ACTION_TYPE_DATA_SYNC = 0xAF;
    public final static int ACTION_TYPE_ENSURE_ACCOUNT_USER_DATA = 0xB0;
    public final static int ACTION_TYPE_POSTDELETE_CLOUD_DATA = 0xB2;
    public final static int ACTION_TYPE_NETWORK_CONNECTION_CHANGED = 0xB3;
    
    /**
     * 0xB4 (180) is the highest action type listed here.
     */
    public static final int ACTION_TYPE_STOP_NATIVE_SERVICE = 0xB4;

    /**
     * Playlist directions form their own small value space, 1 and 2, independent of the action
     * type codes above.
     */
    public final static int MUSIC_PLAYLIST_ACTION_UPDATE_DB2XML = 1;
    public final static int MUSIC_PLAYLIST_ACTION_UPDATE_XML2DB = 2;

    /**
     * Unlike the other keys, this one has no package-style prefix, so it must be matched exactly
     * as "bundle_process_type".
     */
    public final static String EXTRA_BACKGROND_SERV_ACTION_TYPE = "bundle_process_type";

    public final static String EXTRA_START_REGISTRATION_RETRY = "com.galdador.aop.extra.EXTRA_START_REGISTRATION_RETRY";

    /** Data Sync Type Definition **/
    public static class AopDataSyncType {

        /** @hide **/
        public final static int FLAG_SYNC_TYPE_CCD_NONE = 0x00;
        /** @hide **/
        public final static int FLAG_SYNC_TYPE_CCD_CREDENTIAL_READ = 0x01;
        /** @hide **/
        public final static int FLAG_SYNC_TYPE_CCD_CREDENTIAL_WRITE = 0x02;
        /** @hide **/
        public final static int FLAG_SYNC_TYPE_CCD_CACHE_READ = 0x04;
        /** @hide **/
        public final static int FLAG_SYNC_TYPE_CCD_CACHE_WRITE = 0x08;
        /** @hide **/
        public final static int FLAG_SYNC_TYPE_CCD_CLEAR_PREFERENCE = 0x10;

    }

    /**
     * Holds an action string under the "com.galdador.ccd" prefix rather than the
     * "com.galdador.aop" prefix used for every other string in this class.
     */
    public static class AsyncEventAction {
        public final static String ACTION_DATASET_CHANGE = "com.galdador.ccd.action.ACTION_DATASET_CHANGE";
    }

    public static final String EXTRA_REPORT_EVENT_PARTNER_ID = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_PARTNER_ID";
    public static final String EXTRA_REPORT_EVENT_DEVICE_CLASS = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_DEVICE_CLASS";
    public static final String EXTRA_REPORT_EVENT_ACCOUNT_TYPE = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACCOUNT_TYPE";
    public static final String EXTRA_REPORT_EVENT_APP_ID = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_ID";
    public static final String EXTRA_REPORT_EVENT_APP_VERSION = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_VERSION";
    public static final String EXTRA_REPORT_EVENT_INFO = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_INFO";

    public static final String EXTRA_REPORT_EVENT_TYPE = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_TYPE";

    public static final String EXTRA_REPORT_EVENT_ACTION = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACTION";

    public static final String EXTRA_REPORT_EVENT_PRELOAD = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_PRELOAD";
}
