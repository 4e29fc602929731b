package com.galdador.cloudmediacorelib.service;

import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;

/**
 * The DLNA service: finds home media servers (DMS) and renderers (DMR), browses and searches a
 * server into DBManager's tables, and plays on a renderer. Answers go to IDlnaServiceCallback.
 */
interface IDlnaService {
    void registerCallback(IDlnaServiceCallback cb);
    void unregisterCallback(IDlnaServiceCallback cb);

    /** Writes the found devices to DBManager; devNotifyReceived(10000, types, 40000) per device. */
    void searchDevices(boolean refresh);
    void forceAcerMediaServerBeSearched(String descriptionUrl, String dmsUuid);
    /** uuid -> friendly name of the devices found so far; deviceType 1 servers, 2 renderers. */
    Map getDeviceList(int deviceType);

    /** Counts the children of a container: dmsActionPerformed(20001, count, 0, dmsUuid, result). */
    void prepareBrowse(String dmsUuid, String containerId);
    /** Writes children start..start+count-1 to table tableId: dmsActionPerformed(20000, written, tableId, ...). */
    void browse(String dmsUuid, String containerId, int start, int count, int tableId);
    /** Counts the matches of keyword: dmsActionPerformed(20001, count, 0, dmsUuid, result). */
    void prepareSearch(String dmsUuid, String mediaType, String keyword);
    /** Writes matches start..start+count-1 to table tableId: dmsActionPerformed(21001, written, tableId, ...). */
    void search(String dmsUuid, String mediaType, String keyword, int start, int count, int tableId);
    /** Drops the searches begun before this call; their results are not reported. */
    void stopSearchContent(int token);
    /** Sets a container's album art from its first video: dmsActionPerformed(22001, 0, 0, dmsUuid, result). */
    void updateAlbumArt(String dmsUuid, String containerId);

    /** Renderer calls answer dmrActionPerformed(code, dmrUuid, result): the command passed, or
        30000 attach, 30006 position (result = seconds), 30025 playing, 30024 end, 30027 opened. */
    void attachDMRAsync(String dmsUuid, String dmrUuid);
    void detachDMRAsync(String dmrUuid);
    void openAsync(int mediaType, int command, String url, String title, String artist, String album,
            String genre, String albumArtUrl, String protocolName, String dmrUuid);
    void playAsync(int command, String dmrUuid);
    void pauseAsync(int command, String dmrUuid);
    void stopAsync(int command, String dmrUuid);
    void avSeekToAsync(int position, String dmrUuid);
    void avPositionAsync(String dmrUuid);
    int getAVMaxVolume(String dmrUuid);
    int getAVMinVolume(String dmrUuid);
    int getAVCurrentVolume(String dmrUuid);
    void setAVVolumeAsync(int volume, String dmrUuid);
}
