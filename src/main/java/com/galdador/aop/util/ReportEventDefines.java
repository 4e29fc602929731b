/*
 * Holds the string and integer constants shared by event reporting: the field names of a report,
 * the values for event type, action, connectivity and platform, the HTTP header names, two
 * endpoint strings and the result codes of a send. It has no methods or state, so callers read the
 * constants directly.
 */
package com.galdador.aop.util;

public class ReportEventDefines {
    public static final String REPORT_KEY_EVENT_TYPE = "eventType";
    public static final String REPORT_KEY_EVENT_TIME = "eventTime";
    public static final String REPORT_KEY_LOCAL_TIME_DATE = "localTimeDate";
    public static final String REPORT_KEY_LOCAL_TIME_YEAR = "localTimeYear";
    public static final String REPORT_KEY_LOCAL_TIME_MONTH = "localTimeMonth";
    public static final String REPORT_KEY_LOCAL_TIME_DAY_OF_WEEK = "localTimeDayOfWeek";
    public static final String REPORT_KEY_LOCAL_TIME_HOUR = "localTimeHour";
    public static final String REPORT_KEY_LOCAL_TIME_MINUTE = "localTimeMinute";
    public static final String REPORT_KEY_LOCAL_TIME_SECOND = "localTimeSecond";
    public static final String REPORT_KEY_MODEL_NUM = "modelNum";
    public static final String REPORT_KEY_SERIAL_NUM = "serialNum";
    public static final String REPORT_KEY_DEVICE_CLASS = "deviceClass";
    public static final String REPORT_KEY_DEVICE_BRAND = "deviceBrand";
    public static final String REPORT_KEY_USER_ID = "userId";
    public static final String REPORT_KEY_LANGUAGE = "language";
    public static final String REPORT_KEY_CONNECTIVITY = "connectivity";
    /**
     * A bare path with no scheme or host, unlike ACP_REPORT_URL, which is a full URL format.
     */
    public static final String CCD_REPORT_URL = "/das/cloud/v3/eventReports";
    public static final String REPORT_KEY_PARTNER_ID = "partnerId";
    /**
     * Only the field name is held here, not any password value.
     */
    public static final String REPORT_KEY_PARTNER_PASSWORD = "partnerPassword";
    public static final String REPORT_KEY_APP_ID = "appId";
    public static final String REPORT_KEY_APP_VERSION = "appVersion";
    public static final String REPORT_KEY_PLATFORM = "platform";
    public static final String REPORT_KEY_COUNTRY = "country";
    public static final String REPORT_KEY_OFFSET_TO_LAST_LAUNCH = "offsetToLastLaunch";
    public static final String REPORT_KEY_ACTION = "action";
    public static final String REPORT_KEY_DEVICE_ID = "deviceId";
    public static final String REPORT_KEY_ACCOUNT_TYPE = "accountType";
    public static final String REPORT_KEY_PRELOAD = "preload";
    public static final String REPORT_KEY_OFFSET_TO_PREVIOUS_ACTION = "offsetToPreviousAction";
    public static final String REPORT_KEY_OS_VERSION = "osVersion";

    //value of event type
    public static final String REPORT_EVENT_TYPE_TRACKING = "appEventTracking";
    /**
     * Alternatives to REPORT_EVENT_TYPE_TRACKING for the value under the eventType key.
     */
    public static final String REPORT_EVENT_TYPE_SYS_INFO = "sysInfo";
    public static final String REPORT_EVENT_TYPE_FIRST_BOOT = "firstBoot";
    public static final String REPORT_EVENT_TYPE_FIRST_APP_START = "firstAppStart";

    //HEADER in http request
    public static final String HEADER_PARTNER_ID = "X-aop-partnerId";
    /**
     * The three header names differ in case and prefix; HTTP header names match
     * case-insensitively, so the casing has no effect on the wire.
     */
    public static final String HEADER_CREDENTIAL = "X-aop-credential";
    public static final String HEADER_USER_ID = "x-das-userId";

    //value of action
    public static final String ACTION_LAUNCH_AP = "launch_ap";

    //event report url
    public static final String ACP_REPORT_URL = "https://api-c%s.%s/cloud/v4/eventReports";


    //connectivity type
    public static final String REPORT_CONNECTIVITY_MOBILE = "Mobile Network";
    /**
     * Labels for the connectivity field, one per network kind.
     */
    public static final String REPORT_CONNECTIVITY_WIFI = "Wi-Fi";

    // platform
    public static final String REPORT_EVENT_PLATFORM = "Android";

    // return code of sending event
    public static final int RESULT_OK = 0;
    /**
     * RESULT_OK is 0 and is the only success code; the nonzero codes separate a general error, a
     * rejected password and a bad event type.
     */
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_ERROR_PASSWORD = 2;
    public static final int RESULT_ERROR_EVENT_TYPE = 3;

    /**
     * CCM event actions.
     */
    public class CCMEventAction {
        /**
         * Five sign-in and sign-up action labels, read as ReportEventDefines.CCMEventAction
         * followed by the constant name. As compile-time constants they need no instance of the
         * outer class, even though the inner class is not static.
         */
        public static final String ACTION_SIGNIN_ACERID = "log in_Acer ID";
        public static final String ACTION_SIGNIN_FACEBOOK = "log in_facebook";
        public static final String ACTION_SIGNIN_GOOGLE = "log in_google";
        public static final String ACTION_SIGNIN_SKIP = "log in_skip";
        public static final String ACTION_SIGNUP = "log in_create Acer ID";
    };


}
