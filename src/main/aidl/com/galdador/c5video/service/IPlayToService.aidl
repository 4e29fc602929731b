package com.galdador.c5video.service;

import com.galdador.c5video.service.BasePlayToItem;
import com.galdador.c5video.service.IMediaRouteCallback;
import com.galdador.c5video.service.IPlayToStatusCallback;
import com.galdador.c5video.service.PlayToItem;

/** Playback on the selected play-to route (PlayToService). */
interface IPlayToService {
    void increaseVolume();
    void decreaseVolume();
    void setVolume(int volume);
    void play();
    void resume();
    void pause();
    void seekTo(double position);
    void setMedia(in PlayToItem playToItem, String dmsUuid);
    void registerPlayToStatusCallback(IPlayToStatusCallback cb);
    void unregisterPlayToStatusCallback(IPlayToStatusCallback cb);
    void registerMediaRouteCallback(IMediaRouteCallback cb);
    void unregisterMediaRouteCallback(IMediaRouteCallback cb);
    void setPlayToItems(in List<PlayToItem> playToItems, int selectIndex, boolean playingState);
    void setBasePlayToItems(in List<BasePlayToItem> items, int selectIndex, boolean playingState);
    void playPause();
    void setSelectedRouteId(String routeId);
    int getNowPlayingIndex();
    List<PlayToItem> getPlayToItems();
    List<BasePlayToItem> getBasePlayToItems();
    boolean getNowPlayingState();
    void updateRouteInfo();
    void changeMediaRouteCallbackMode(int flag);
    void clearMedia();
}
