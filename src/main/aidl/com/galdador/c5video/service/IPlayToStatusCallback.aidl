package com.galdador.c5video.service;

/** Playback status of the current play-to device, sent by PlayToService. */
interface IPlayToStatusCallback {
    void onStatusChanged(double position, double duration, double volume, int playerState);
    void onVolumeChanged(double volume);
    void onSetMediaResult(boolean isSuccess);
}
