/* Stand-in for the client of the suite's separate media-server app, which is not installed here: every
 * query says so and the start/stop/query calls do nothing. */
package com.galdador.cloudmediacorelib.media;

import android.content.Context;

public class AcerDmsProvider {
    private AcerDmsProvider() {
    }

    public static boolean isAcerMediaServerInstalled(Context context) {
        return false;
    }

    public static String getAcerMediaServerUuid(Context context) {
        return null;
    }

    public static void checkAcerMediaServer(Context context) {
    }

    public static void startAcerMediaServer(Context context) {
    }

    public static void stopAcerMediaServer(Context context) {
    }

    public static void queryAcerMediaServerContentUrl(Context context, String url) {
    }
}
