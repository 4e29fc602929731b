package com.galdador.cloudbaselib.component.fragment;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

/**
 * Implemented by the top-level fragments of a screen: they register their handler with the
 * activity while started and hear about storage changes.
 */
public interface FragUtils {
    /** Registers the fragment's handler; returns the cloud PC id, or -1 on bad input. */
    Long attachFragInfo(FragmentActivity activity, Handler handler);

    Long detachFragInfo(FragmentActivity activity, Handler handler);

    /** Called with the Intent action of the storage event, e.g. ACTION_MEDIA_EJECT. */
    void sdcardStatusChanged(String status);
}
