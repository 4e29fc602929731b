/*
 * Reads the display density, the factor from dp to pixels, for example 2.0 on a 320 dpi screen.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;

/**
 * Screen metrics.
 */
public class Graphic {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
