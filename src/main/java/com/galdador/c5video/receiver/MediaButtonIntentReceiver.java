package com.galdador.c5video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galdador.aop.debug.L;

/**
 * Media button receiver of the player: each key press is passed on as the mediakey broadcast, carrying
 * the key code, that VideoPlayerControl handles while the player is shown.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "MediaButtonIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        L.d(TAG, "media key " + event.getKeyCode());
        Intent keyIntent = new Intent("com.galdador.android.clearfi.media.mediakey");
        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, event.getKeyCode());
        context.sendBroadcast(keyIntent);
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
