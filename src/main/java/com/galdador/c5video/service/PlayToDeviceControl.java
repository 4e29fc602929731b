/*
 * Shared base for controllers that send a PlayToItem to a cast target, holding the service, route
 * manager and handler that subclasses use. Subclasses implement playback, volume and status, while
 * the base supplies lifecycle hooks, URL classification helpers and a background loader.
 * startLoadMediaUrlTask runs LoadMediaUrlTask, which resolves a playable URL off the main thread
 * and, on success, passes the item to the subclass's loadMediaContent. The subclass then calls
 * onMediaContentOpened to refresh the notification and queue a status update. The local music
 * stream's maximum volume is read once and shared by all instances for volume scaling.
 */
package com.galdador.c5video.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.Display;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.MiniDmsHttpClient;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;

public abstract class PlayToDeviceControl {
    private static final String TAG = "PlayToDeviceControl";

    /**
     * -1 until the first constructor reads the music stream maximum; after that it stays above 0
     * for every instance, because of the DEFAULT_MAX_VOLUME fallback.
     */
    protected static int sLocalMaxVolume = -1;
    protected static final int DEFAULT_MAX_VOLUME = 15;
    public static final String LOCAL_HOST_IP = "http://127.0.0.1";
    public static final String PARAM_TRANSCODING_FORMAT = "fmt";
    public static final String PARAM_TRANSCODING_WIDTH = "width";
    public static final String PARAM_TRANSCODING_HEIGHT = "height";

    protected PlayToService mService;
    protected PlayToRouteManager mPlayToRouteManager;
    protected Handler mHandler;

    protected PlayToItem mPlayToItem;
    protected LoadMediaUrlTask mLoadMediaUrlTask;

    public PlayToDeviceControl(PlayToService service, PlayToRouteManager mgr, Handler handler) {
        mService = service;
        mPlayToRouteManager = mgr;
        mHandler = handler;

        if (sLocalMaxVolume < 0) {
            AudioManager audio = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
            sLocalMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (sLocalMaxVolume <= 0) {
                sLocalMaxVolume = DEFAULT_MAX_VOLUME;
            }
        }
    }

    public void onCreate() {}
    
    public void onDestroy() {
        // Teardown goes through onNotificationClosed, so a subclass releases its output in one
        // place for both cases.
        onNotificationClosed();
    }

    public void onRouteSelected(MediaRouter.RouteInfo route) {}

    public void onRouteUnselected(MediaRouter.RouteInfo route) {}

    public void onRoutePresentationDisplayChanged(Display presentationDisplay) {}

    /*
     * Update PlayToService notification
     */
    protected void updateNotification(boolean mediaIsPlaying) {
        mService.updateNotification(mediaIsPlaying);
    }

    /**
     * start load media url
     * 
     * @param item
     *            the PlayTo content
     */
    protected void startLoadMediaUrlTask(PlayToItem item) {
        // Cancelling first means a superseded task that has not yet delivered its result runs
        // onCancelled instead of onPostExecute, so only the latest item reaches loadMediaContent.
        cancelLoadMediaUrlTask();
        mLoadMediaUrlTask = new LoadMediaUrlTask();
        mLoadMediaUrlTask.execute(item);
    }

    /**
     * cancel load media url
     */
    protected void cancelLoadMediaUrlTask() {
        if (mLoadMediaUrlTask != null) {
            mLoadMediaUrlTask.cancel(true);
        }
    }

    /**
     * judge the url whether is http content
     * 
     * @param url
     *            the media url
     * @return true is http content , else is not
     */
    public static boolean isHttpMediaContent(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * judge the url whether is cloud content
     * 
     * @param url
     *            the media url
     * @return true is cloud content , else is not
     */
    public static boolean isCloudContent(String url) {
        // Null is false; any URL beginning with the loopback prefix counts, whatever port or path
        // follows.
        return url != null && url.startsWith(LOCAL_HOST_IP);
    }

    /**
     * 
     * This method is set to judge the media whether is need to translate its
     * url.
     * 
     * @param url
     *            The media url.
     * @return True if the URL is need to translate, and false if not.
     */
    public static boolean isNeedToTransUrl(String url) {
        return url != null && (!isHttpMediaContent(url) || isCloudContent(url));
    }

    
    /*
     * Replace {@value LOCAL_HOST_IP} with the real ip address.
     */
    public static String replaceIpAddress(String url, String ipAddress) {
        if (!TextUtils.isEmpty(ipAddress) && url.startsWith(LOCAL_HOST_IP)) {
            url = url.replace(LOCAL_HOST_IP, "http://" + ipAddress);
        } 

        return url;
    }

    protected void onMediaContentOpened() {
        // The notification takes its play state from the subclass at this moment.
        updateNotification(isPlaying());
        // Removing first keeps at most one MSG_UPDATE_STATUS queued.
        mHandler.removeMessages(PlayToService.MSG_UPDATE_STATUS);
        mHandler.sendEmptyMessage(PlayToService.MSG_UPDATE_STATUS);
    }

    public abstract int getDeviceType();

    public abstract void setMedia(PlayToItem item, String serverUrl);

    public abstract double getAndroidVolume(double volume);

    public abstract double getDeviceVolume(double volume);

    public abstract void loadMediaContent(PlayToItem item);

    public abstract void updateStatusHolder(PlayToService.StatusHolder holder);

    public abstract void increaseVolume();

    public abstract void decreaseVolume();

    public abstract void setVolume(int value);

    public abstract void play();
	
    public abstract void resume();

    public abstract void pause();

    public abstract void seekTo(double time);

    public abstract void onNotificationClosed();

    public abstract boolean playPause();

    public abstract boolean isPlaying();

    public abstract void onAudioFocusLoss();

    private class LoadMediaUrlTask extends AsyncTask<PlayToItem, Void, PlayToItem> {
        /**
         * Set on success, and also when the query is handed to the media server, whose answer
         * arrives later through the service's receiver; onPostExecute reads it to tell a hand-off
         * from a failure.
         */
        boolean mIsTransSuccess = false;

        @Override
        protected PlayToItem doInBackground(PlayToItem... params) {
            PlayToItem data = null;
            // With no argument the task returns null and onPostExecute treats it as a failed load.
            if (params != null && params.length >= 1) {
                data = loadMediaUrl(params[0]);
            }
            return data;
        }

        @Override
        protected void onPostExecute(PlayToItem result) {
            if (result != null) {
                loadMediaContent(result);
            } else {
                if (!mIsTransSuccess) {
                    // Only a null result without a hand-off tells the service the media is not on
                    // the other display.
                    mService.OnMediaHasShowOnOtherDisplay(false);
                }

                super.onPostExecute(result);
            }
        }

        /**
         * load the playable url of a media item
         * 
         * @param item
         *            the PlayTo content
         * @return the item with its translated url, or null on failure
         */
        private PlayToItem loadMediaUrl(PlayToItem item) {
            Context ctx = mService;
            String mediaUrl = item.mUrl;

            String objectId = item.mObjectID;
            boolean isSignedIn = Sys.isSignedInAcerCloud(ctx);

            // http(s) URLs need a sign-in and a stored cloud PC id. Other URLs are resolved by the
            // media client when signed in, or handed to the media server when it is installed.
            // Every other case returns null.
            boolean isLive = isHttpMediaContent(mediaUrl);
            // Defaults to -1 when no id is stored, which fails the http(s) branch.
            long cloudPcId = GlobalPreferencesManager.getLong(mService, "cloud_pc_device_id", -1);
            if (isLive) {
                if (!isSignedIn || cloudPcId == -1) {
                    return null;
                }
            } else {
                if (isSignedIn) {
                    MiniDmsHttpClient client = mService.getMiniDmsHttpClient();
                    if (client != null) {
                        // An empty object id is passed on as null.
                        if ("".equals(objectId)) {
                            objectId = null;
                        }
                        client.addContent(mediaUrl, cloudPcId, objectId);
                        MiniDmsHttpClient.ResponseInfo info = client.getContentInfo(item.mUrl);
                        // Only a 200 response supplies a URL; any other status ends the load with
                        // null.
                        if (info.statusCode == 200) {
                            mediaUrl = info.url;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else if (AcerDmsProvider.isAcerMediaServerInstalled(ctx)) {
                    //Register broadcast for ACMS
                    if (mService != null) {
                        // The receiver is registered before the query is sent so that the
                        // answering broadcast can be received.
                        mService.registerDlnaResultReceiver();
                    }
                    L.i(TAG, "queryAcerMediaServerContentUrl" + mediaUrl);
                    AcerDmsProvider.queryAcerMediaServerContentUrl(mService.getApplicationContext(), mediaUrl);
                    mIsTransSuccess = true;
                    // Returns null although the hand-off succeeded; the flag set above stops
                    // onPostExecute from reporting a failure.
                    return null;
                } else {
                    return null;
                }
            }

            // info.url may be null even with status 200, and a null URL ends the load.
            if (mediaUrl != null) {
                L.i(TAG, mediaUrl);
                int proxyPort = -1;
                // A failed lookup fails the load, as the URL cannot be reached without the port.
                try {
                    proxyPort = mService.getCcdiClient().getProxyAgentPort();
                } catch (AcerCloudException e) {
                    L.e(TAG, "getProxyAgentPort error!");
                    e.printStackTrace();
                    return null;
                }
                mediaUrl = CloudMediaManager.replaceProxyAgentPort(mediaUrl, proxyPort);
                // MiraCastControl returns 1, so for it the URL keeps the loopback host.
                if (getDeviceType() != 1) {
                    String localIp = NetworkUtility.getIPAddress(true);
                    // Devices other than Miracast need the local IP instead of 127.0.0.1.
                    mediaUrl = replaceIpAddress(mediaUrl, localIp);
                }

                L.i(TAG, mediaUrl);

                // mUrl is kept unchanged; loadMediaContent plays mTransUrl.
                item.mTransUrl = mediaUrl;
                mIsTransSuccess = true;
            } else {
                return null;
            }

            return item;
        }
    }
}
