/*
 * Turns media-button broadcasts into command broadcasts. Only the first key-down of a press is
 * used; it is mapped to a command action and resent with PlayToService's class name as a category,
 * so only receivers whose filter has that category get it. A handled key also ends an ordered
 * broadcast, so lower-priority receivers do not react to the same press.
 */
package com.galdador.c5video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galdador.aop.debug.L;
import com.galdador.c5video.service.PlayToService;

/**
 * Media button receiver registered while PlayToService shows its notification: key presses (lock screen,
 * headset) become the service's play/pause, next, previous and stop commands.
 */
public class LockScreenMediaButtonReceiver extends BroadcastReceiver {
    private static final String TAG = "LockScreenMediaButtonReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Ignoring key-up and auto-repeat events means one physical press sends one command,
        // however long the key is held.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        String command;
        switch (event.getKeyCode()) {
        // The headset hook and the separate play and pause keys all map to the same toggle
        // command.
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            command = "com.galdador.android.clearfi.musicservicecommand.togglepause";
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            command = "com.galdador.android.clearfi.musicservicecommand.next";
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            command = "com.galdador.android.clearfi.musicservicecommand.previous";
            break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            // Stop is a bare action string, unlike the namespaced commands above.
            command = "stop";
            break;
        // Unhandled keys return before the abort, so the broadcast still reaches other receivers.
        default:
            return;
        }
        L.d(TAG, "media key " + event.getKeyCode() + " -> " + command);
        Intent cmdIntent = new Intent(command);
        cmdIntent.addCategory(PlayToService.class.getName());
        context.sendBroadcast(cmdIntent);
        // Other receivers can only be cut off when the broadcast is ordered.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
