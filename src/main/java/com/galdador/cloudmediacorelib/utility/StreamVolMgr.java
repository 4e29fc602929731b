/*
 * Static helpers that read and set stream volume and set the ringer mode. Each call fetches the
 * AudioManager system service from the Context it is given, and nothing is cached between calls,
 * so any Context that can supply the audio service works.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.media.AudioManager;

/**
 * Stream volume and ringer mode through the AudioManager.
 */
public class StreamVolMgr {

    private static AudioManager am(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getStreamMaxVolume(Context context, int streamType) {
        return am(context).getStreamMaxVolume(streamType);
    }

    public static int getStreamVolume(Context context, int streamType) {
        return am(context).getStreamVolume(streamType);
    }

    public static void setStreamVolume(Context context, int streamType, int index, int flags) {
        am(context).setStreamVolume(streamType, index, flags);
    }

    public static void setRingerMode(Context context, int ringerMode) {
        am(context).setRingerMode(ringerMode);
    }
}
