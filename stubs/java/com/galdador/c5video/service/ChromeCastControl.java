/* Stand-in for the Chromecast control of PlayToService (device type 0), which needs Google Play
 * services' cast SDK and a cast device on the network, neither of which exists here. No cast
 * route is ever found, so PlayToService never selects it; every command does nothing. */
package com.galdador.c5video.service;

import android.os.Handler;

import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

public class ChromeCastControl extends PlayToDeviceControl {

    public ChromeCastControl(PlayToService service, PlayToRouteManager mgr, Handler handler) {
        super(service, mgr, handler);
    }

    @Override
    public int getDeviceType() {
        return 0;
    }

    @Override
    public void setMedia(PlayToItem item, String serverUrl) {
    }

    @Override
    public double getAndroidVolume(double volume) {
        return volume;
    }

    @Override
    public double getDeviceVolume(double volume) {
        return volume;
    }

    @Override
    public void loadMediaContent(PlayToItem item) {
    }

    @Override
    public void updateStatusHolder(PlayToService.StatusHolder holder) {
    }

    @Override
    public void increaseVolume() {
    }

    @Override
    public void decreaseVolume() {
    }

    @Override
    public void setVolume(int value) {
    }

    @Override
    public void play() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void seekTo(double time) {
    }

    @Override
    public void onNotificationClosed() {
    }

    @Override
    public boolean playPause() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void onAudioFocusLoss() {
    }
}
