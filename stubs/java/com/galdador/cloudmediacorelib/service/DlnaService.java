/* Stand-in for the suite's DLNA service (the UPnP control point behind IDlnaService). When the system
 * property c5video.dlna names a folder, the home network has one media server, whose content is that folder
 * (sub folders are containers, video files are items, served by LoopbackHttpServer), and one renderer,
 * which plays on a clock; otherwise it has no device. Answers go to the callbacks on the main thread. */
package com.galdador.cloudmediacorelib.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;
import com.galdador.stubs.LoopbackHttpServer;
import com.galdador.stubs.VideoFiles;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DlnaService extends Service {
    private static final String TAG = "DlnaService";
    private static final String DMS_UUID = "uuid:c5video-home-media-server";
    private static final String DMR_UUID = "uuid:c5video-home-renderer";
    private static final String MEDIA_TYPE_VIDEO = "MediaType_Video";
    private static final int OK = 40000;
    private static final int FAILED = 40007;

    private final RemoteCallbackList<IDlnaServiceCallback> mCallbacks = new RemoteCallbackList<IDlnaServiceCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mServers = new HashMap<String, String>();
    private final Map<String, String> mRenderers = new HashMap<String, String>();
    private DBManager mDBManager;
    private int mSearchGeneration;

    // the renderer
    private File mMedia;
    private long mDurationMs;
    private long mPositionMs;
    private long mPlayingSince = -1;
    private int mVolume = 50;

    @Override
    public void onCreate() {
        super.onCreate();
        mDBManager = new DBManager(this);
        // nothing is found before a search
        mDBManager.deleteDevice(DMS_UUID);
        mDBManager.deleteDevice(DMR_UUID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mCallbacks.kill();
        super.onDestroy();
    }

    private interface Call {
        void on(IDlnaServiceCallback cb) throws RemoteException;
    }

    private void broadcast(Call call) {
        int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                call.on(mCallbacks.getBroadcastItem(i));
            } catch (RemoteException e) {
                Log.w(TAG, "callback failed: " + e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void dms(final int command, final int total, final int tableId, final String uuid, final int errCode) {
        broadcast(new Call() {
            @Override
            public void on(IDlnaServiceCallback cb) throws RemoteException {
                cb.dmsActionPerformed(command, total, tableId, uuid, errCode);
            }
        });
    }

    private void dmr(final int command, final int errCode) {
        broadcast(new Call() {
            @Override
            public void on(IDlnaServiceCallback cb) throws RemoteException {
                cb.dmrActionPerformed(command, DMR_UUID, errCode);
            }
        });
    }

    private void dev(final int command, final int deviceType) {
        broadcast(new Call() {
            @Override
            public void on(IDlnaServiceCallback cb) throws RemoteException {
                cb.devNotifyReceived(command, deviceType, OK);
            }
        });
    }

    // ----- media server -----

    private static File root() {
        return VideoFiles.folder("c5video.dlna");
    }

    /** Root "0" (also "15", the videos root some servers use) and "0/<path>" for its sub folders. */
    private static File containerDir(String dmsUuid, String containerId) {
        File root = root();
        if (root == null || !DMS_UUID.equals(dmsUuid) || containerId == null) {
            return null;
        }
        if (containerId.equals("0") || containerId.equals("15")) {
            return root;
        }
        File dir = containerId.startsWith("0/") ? VideoFiles.resolve(root, containerId.substring(2)) : null;
        return dir != null && dir.isDirectory() ? dir : null;
    }

    private static List<File> children(File dir) {
        List<File> list = VideoFiles.children(dir, true);
        list.addAll(VideoFiles.children(dir, false));
        return list;
    }

    private static List<File> matches(File dir, String keyword, List<File> result) {
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        for (File f : children(dir)) {
            if (VideoFiles.baseName(f.getName()).toLowerCase(Locale.ROOT).contains(key)) {
                result.add(f);
            }
            if (f.isDirectory()) {
                matches(f, keyword, result);
            }
        }
        return result;
    }

    /** The URL that the media server serves a file of its folder root under. */
    public static String url(File root, File f) {
        try {
            // A host name: the app keeps the loopback address for the cloud PC's proxy.
            return "http://localhost:" + LoopbackHttpServer.get().getPort() + "/dms/"
                    + Uri.encode(VideoFiles.relativePath(root, f), "/");
        } catch (IOException e) {
            return null;
        }
    }

    private void insert(int table, File root, File f) {
        String id = "0/" + VideoFiles.relativePath(root, f);
        if (f.isDirectory()) {
            DlnaContainer c = new DlnaContainer();
            c.setContainerId(id);
            c.setTitle(f.getName());
            c.setChildCount(children(f).size());
            c.setMediaType(MEDIA_TYPE_VIDEO);
            mDBManager.insertContainer(table, c);
            return;
        }
        String mime = VideoFiles.mimeType(f.getName());
        File image = LoopbackHttpServer.imageBeside(f);
        DlnaVideo v = new DlnaVideo();
        v.setObjectId(id);
        v.setTitle(VideoFiles.baseName(f.getName()));
        v.setUrl(url(root, f));
        v.setAlbum(f.getParentFile().getName());
        v.setAlbumUrl(image != null ? url(root, image) : null);
        v.setFormat(mime);
        v.setFileSize(f.length());
        v.setDateTaken(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(f.lastModified())));
        v.setDuration(VideoFiles.probe(f)[0] / 1000);
        v.setProtocolName("http-get:*:" + mime + ":*");
        mDBManager.insertVideo(table, v);
    }

    /** Writes entries start..start+count-1 (0-based) of the list to the table. */
    private int write(List<File> list, int start, int count, int tableId) {
        File root = root();
        int end = Math.min(list.size(), start + Math.max(0, count));
        for (int i = Math.max(0, start); i < end; i++) {
            insert(tableId, root, list.get(i));
        }
        return Math.max(0, end - Math.max(0, start));
    }

    // ----- renderer -----

    private long position() {
        long pos = mPlayingSince < 0 ? mPositionMs : mPositionMs + SystemClock.elapsedRealtime() - mPlayingSince;
        return Math.min(pos, mDurationMs > 0 ? mDurationMs : Long.MAX_VALUE);
    }

    private void halt(boolean rewind) {
        mPositionMs = rewind ? 0 : position();
        mPlayingSince = -1;
    }

    private final IDlnaService.Stub mBinder = new IDlnaService.Stub() {
        @Override
        public void registerCallback(IDlnaServiceCallback cb) {
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterCallback(IDlnaServiceCallback cb) {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }

        @Override
        public void searchDevices(boolean refresh) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    File root = root();
                    if (root == null) {
                        mDBManager.deleteDevice(DMS_UUID);
                        mDBManager.deleteDevice(DMR_UUID);
                        mServers.clear();
                        mRenderers.clear();
                        return;
                    }
                    DlnaDevice server = new DlnaDevice();
                    server.setUuid(DMS_UUID);
                    server.setDeviceName(root.getName());
                    server.setDeviceType(DlnaDevice.TYPE_SERVER);
                    server.setAcerDevice(2);
                    mDBManager.insertDevice(server);
                    mServers.put(DMS_UUID, server.getDeviceName());
                    dev(10000, 1);
                    DlnaDevice renderer = new DlnaDevice();
                    renderer.setUuid(DMR_UUID);
                    renderer.setDeviceName("Home media renderer");
                    renderer.setDeviceType(DlnaDevice.TYPE_RENDERER);
                    mDBManager.insertDevice(renderer);
                    mRenderers.put(DMR_UUID, renderer.getDeviceName());
                    dev(10000, 2);
                }
            });
        }

        @Override
        public void forceAcerMediaServerBeSearched(String descriptionUrl, String dmsUuid) {
        }

        @Override
        public Map getDeviceList(int deviceType) {
            return new HashMap<String, String>(deviceType == 1 ? mServers : mRenderers);
        }

        @Override
        public void prepareBrowse(final String dmsUuid, final String containerId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    File dir = containerDir(dmsUuid, containerId);
                    dms(20001, dir != null ? children(dir).size() : 0, 0, dmsUuid, dir != null ? OK : FAILED);
                }
            });
        }

        @Override
        public void browse(final String dmsUuid, final String containerId, final int start, final int count,
                final int tableId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    File dir = containerDir(dmsUuid, containerId);
                    int written = dir != null ? write(children(dir), start, count, tableId) : 0;
                    dms(20000, written, tableId, dmsUuid, dir != null ? OK : FAILED);
                }
            });
        }

        @Override
        public void prepareSearch(final String dmsUuid, String mediaType, final String keyword) {
            final int generation = mSearchGeneration;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (generation == mSearchGeneration) {
                        File dir = containerDir(dmsUuid, "0");
                        int total = dir != null ? matches(dir, keyword, new ArrayList<File>()).size() : 0;
                        dms(20001, total, 0, dmsUuid, dir != null ? OK : FAILED);
                    }
                }
            });
        }

        @Override
        public void search(final String dmsUuid, String mediaType, final String keyword, final int start,
                final int count, final int tableId) {
            final int generation = mSearchGeneration;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (generation == mSearchGeneration) {
                        File dir = containerDir(dmsUuid, "0");
                        int written = dir != null
                                ? write(matches(dir, keyword, new ArrayList<File>()), start, count, tableId) : 0;
                        dms(21001, written, tableId, dmsUuid, dir != null ? OK : FAILED);
                    }
                }
            });
        }

        @Override
        public void stopSearchContent(int token) {
            mSearchGeneration++;
        }

        @Override
        public void updateAlbumArt(final String dmsUuid, final String containerId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    File dir = containerDir(dmsUuid, containerId);
                    List<File> videos = VideoFiles.allVideos(dir);
                    File image = videos.isEmpty() ? null : LoopbackHttpServer.imageBeside(videos.get(0));
                    if (image != null) {
                        mDBManager.updateContainerAlbum(0, containerId, url(root(), image), children(dir).size());
                    }
                    dms(22001, 0, 0, dmsUuid, image != null ? OK : FAILED);
                }
            });
        }

        @Override
        public void attachDMRAsync(String dmsUuid, final String dmrUuid) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dmr(30000, mRenderers.containsKey(dmrUuid) ? OK : FAILED);
                }
            });
        }

        @Override
        public void detachDMRAsync(String dmrUuid) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    halt(true);
                    mMedia = null;
                }
            });
        }

        @Override
        public void openAsync(int mediaType, final int command, final String url, String title, String artist,
                String album, String genre, String albumArtUrl, String protocolName, String dmrUuid) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    File media = null;
                    try {
                        media = url != null ? LoopbackHttpServer.get().fileOf(url) : null;
                    } catch (IOException e) {
                        Log.w(TAG, "cannot reach " + url);
                    }
                    if (media != null) {
                        mMedia = media;
                        mDurationMs = VideoFiles.probe(media)[0];
                        halt(true);
                    }
                    dmr(command, media != null ? OK : FAILED);
                }
            });
        }

        @Override
        public void playAsync(final int command, String dmrUuid) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMedia == null) {
                        dmr(command, FAILED);
                        return;
                    }
                    if (mPlayingSince < 0) {
                        mPlayingSince = SystemClock.elapsedRealtime();
                    }
                    dmr(command, OK);
                    dmr(30025, OK);
                }
            });
        }

        @Override
        public void pauseAsync(final int command, String dmrUuid) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    halt(false);
                    dmr(command, mMedia != null ? OK : FAILED);
                    if (mMedia != null) {
                        dmr(30027, OK);
                    }
                }
            });
        }

        @Override
        public void stopAsync(final int command, String dmrUuid) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    halt(true);
                    dmr(command, OK);
                }
            });
        }

        @Override
        public void avSeekToAsync(final int position, String dmrUuid) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean playing = mPlayingSince >= 0;
                    mPositionMs = Math.max(0, position * 1000L);
                    if (mDurationMs > 0) {
                        mPositionMs = Math.min(mPositionMs, mDurationMs);
                    }
                    mPlayingSince = playing ? SystemClock.elapsedRealtime() : -1;
                }
            });
        }

        @Override
        public void avPositionAsync(String dmrUuid) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayingSince >= 0 && mDurationMs > 0 && position() >= mDurationMs) {
                        halt(true);
                        dmr(30024, OK);
                    } else {
                        dmr(30006, (int) (position() / 1000));
                    }
                }
            });
        }

        @Override
        public int getAVMaxVolume(String dmrUuid) {
            return 100;
        }

        @Override
        public int getAVMinVolume(String dmrUuid) {
            return 0;
        }

        @Override
        public int getAVCurrentVolume(String dmrUuid) {
            return mVolume;
        }

        @Override
        public void setAVVolumeAsync(int volume, String dmrUuid) {
            mVolume = Math.max(0, Math.min(100, volume));
        }
    };
}
