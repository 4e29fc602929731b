/*
 * Runs a bound playback service that sends a chosen item to a remote media route and controls it
 * there. Client binder calls are mostly posted to a handler on the main thread. There they act on
 * mCurrentControl, the entry of mControlList whose index equals the selected route's type. The
 * service caches either a full PlayToItem list or a light BasePlayToItem list, and setting one
 * clears the other; it tracks mPlayingIndex and mLastPlayToItem and steps through the list on next
 * and previous broadcasts or on five-second slideshow ticks in photo apps. While polling runs,
 * status is read each second and sent to status callbacks, route events go to route callbacks, and
 * a notification with a downloaded thumbnail follows the current item. onCreate must run first,
 * because it builds the handler, route manager, SDK client and controls that everything else uses.
 */
package com.galdador.c5video.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Display;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5video.comm.DataManager;
import com.galdador.c5video.utility.VideoDefine;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.CustomMediaRouteListener;
import com.galdador.cloudmediacorelib.cast.cmp.MiniDmsHttpClient;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.galdador.cloudmediacorelib.utility.DlnaInterfaceResultReceiver;
import com.google.android.gms.cast.ApplicationMetadata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that plays media on a selected media route (Chromecast, Miracast, DMR or cloud PC)
 * and exposes the playback control through {@link IPlayToService}.
 */
public class PlayToService extends Service {
    private final static String TAG = "PlayToService";
    /**
     * Message codes handled by PlayToServiceHandler. Each place that schedules MSG_UPDATE_STATUS
     * or MSG_SLIDESHOW_NEXT removes pending copies of that code first, so ticks are rescheduled
     * rather than stacked.
     */
    public static final int MSG_UPDATE_STATUS = 1;
    public static final int MSG_SLIDESHOW_NEXT = 2;
    public static final int MSG_ROUTE_SELECTED = 3;
    /**
     * SDK client created in onCreate. initSDK is called there with false and again with true when
     * the first route callback registers; deInitSDK runs only from MSG_DESTROY_CCD_SDK once
     * mIsDestroyed is set.
     */
    private CcdiClient mCcdiClient;
    /**
     * Delays in milliseconds: status polling reposts after 1000 and the slideshow advances after
     * 5000.
     */
    private static final int UPDATE_STATUS_FREQUENCY = 1000;
    private static final int SLIDESHOW_FREQUENCY = 5000;
    public static final String PLAYTOSERVICE_EXTRA_SOURCE = "com.galdador.c5video.service.intent.PLAYTOSERVICE_EXTRA_SOURCE" ;
    public static final String PLAYTOSERVICE_PHOTO_INTENT = "com.galdador.c5photo.service.intent";
    public static final String PLAYTOSERVICE_VIDEO_INTENT = "com.galdador.c5video.service.intent";
    /**
     * Full play list set by setPlayToItems. It and mBasePlayToItems are kept exclusive: each
     * setter nulls the other list, and playSelect prefers this one if both are non-empty.
     */
    private List<PlayToItem> mPlayToItems;
    /**
     * Light items that carry only source, media type and database id. FetchDataTask resolves each
     * into a PlayToItem before it can be played or shown.
     */
    private List<BasePlayToItem> mBasePlayToItems;
    /**
     * Index into whichever list is cached. It is set by the two list setters and by playSelect,
     * and reset to INVALID_INDEX by clearMedia.
     */
    private int mPlayingIndex = 0;
    /**
     * Playing state used by photo apps. isPlaying returns it instead of asking the control, and a
     * MSG_SLIDESHOW_NEXT tick advances only while it is true.
     */
    private boolean mIsSlideShow = false;
    /**
     * Passed as the dmsUuid argument when updatePresentationDisplay resends the last item.
     */
    public static final String PLAYTOITEM_FIELD_DEFAULT = "";
    public static final int INVALID_INDEX = -1 ;
    /**
     * PLAY_NEXT and PLAY_PREV are the step that playSelect adds to the index.
     */
    public static final int PLAY_NEXT = 1 ;
    public static final int PLAY_PREV = -1 ;
    private PlayToRouteManager mPlayToRouteManager;
    private PlayToServiceHandler mHandler;
    /**
     * Controls indexed by route type. initController fills positions 0 to 3 and onRouteSelected
     * uses getSelectRouteType directly as the index, so the two must agree.
     */
    private ArrayList<PlayToDeviceControl> mControlList;
    /**
     * Control for the selected route. It is null at start and after a route of type -1 or -2 is
     * selected, and the playback commands check it before acting.
     */
    private PlayToDeviceControl mCurrentControl;
    /**
     * Route id asked for through setSelectedRouteId. onRouteUnselected compares it with the
     * default route's id and then clears it.
     */
    private String mDestinationRouteId;
    /**
     * RemoteCallbackList allows one broadcast at a time, so every beginBroadcast on these lists is
     * paired with finishBroadcast on every path.
     */
    private final RemoteCallbackList<IPlayToStatusCallback> mPlayToStatusCallback = new RemoteCallbackList<IPlayToStatusCallback>();
    private final RemoteCallbackList<IMediaRouteCallback> mMediaRouteCallback = new RemoteCallbackList<IMediaRouteCallback>();
    /**
     * Reused buffer that the current control fills in updateStatusHolder. It is read by status
     * polling and by onSessionStarted.
     */
    private StatusHolder mStatusHolder;
    private MiniDmsHttpClient mMiniDmsHttpClient;
    /**
     * Created and registered on demand by registerDlnaResultReceiver, and given mHandler.
     * onDestroy unregisters it only if it was created.
     */
    private DlnaInterfaceResultReceiver mResultReceiver;
    private CmdBroadcastReceiver mCmdBroadcastReceiver;
    /**
     * Built by the first createNotification call. Until then, the update methods and
     * onPlayPauseCmd skip the notification.
     */
    private PlayToServiceNotificationManager mPlayerNotificationManager;
    /**
     * Its value must stay distinct from the other message codes this handler takes: 1, 2, 3, 7001
     * and MSG_IMAGE_LOADED.
     */
    public static final int MSG_DESTROY_CCD_SDK = 9898;
    /**
     * Thumbnail source for the notification. Its target size is set in onCreate from the screen
     * density.
     */
    private ImageDownloader mImageDownloader;
    /**
     * True only when Sys.getAppType returns 2. It switches on slideshow behaviour: isPlaying reads
     * mIsSlideShow, playSelect skips items whose mMediaType is not 0, and slideshow ticks are
     * scheduled.
     */
    private boolean mIsPhotoApp;
    /**
     * Item most recently sent or prepared for a device. It is resent when a route is selected or a
     * presentation display appears, and message 7001 rewrites its mTransUrl; stop and route
     * teardown clear it.
     */
    private PlayToItem mLastPlayToItem;
    private AudioManager mAudioManager;
    /**
     * Created once by requestAudioFocus and reused, and dropped by abandonAudioFocus.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    /**
     * One task handles notification fetches and one handles play-next fetches, so starting a fetch
     * terminates only the previous one of the same kind.
     */
    private FetchDataTask mFetchNotifyTask, mFetchNextTask;

    private boolean mIsDestroyed = false;

    /**
     * Set only on API 17 and above, so every use checks for null first.
     */
    private DisplayManager.DisplayListener mDisplayListener;
    private DisplayManager mDisplayManager;
    
    @Override
    public void onDestroy() {
        L.i(TAG, "Destory PlayToService");
        if (mPlayToRouteManager != null) {
            mPlayToRouteManager.onDestroy();
        }
        // This flag is set before dismissNotification so that the MSG_DESTROY_CCD_SDK message
        // posted by that call sees it and calls deInitSDK. Other paths that dismiss the
        // notification leave the flag false and keep the SDK alive.
        mIsDestroyed = true;
        dismissNotification();
        if (mResultReceiver != null) {
            unregisterReceiver(mResultReceiver);
        }
        if (mCmdBroadcastReceiver != null) {
            unregisterReceiver(mCmdBroadcastReceiver);
        }
        
        if (mDisplayManager != null && mDisplayListener != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        
        if (mFetchNotifyTask != null) {
            mFetchNotifyTask.terminate();
        }

        // Expects onCreate to have built mControlList. Each control gets onDestroy once here,
        // matching the single onCreate call it got there.
        for (PlayToDeviceControl mControl : mControlList) {
            mControl.onDestroy();
        }
        // Pending ticks are dropped so the handler does not drive controls that have been
        // destroyed. MSG_DESTROY_CCD_SDK is left queued on purpose.
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        mHandler.removeMessages(MSG_UPDATE_STATUS);

        super.onDestroy();
    }

    @Override
    public void onCreate() {

        // The handler is created first because the route manager, controls, display listener and
        // result receiver are all given it.
        mStatusHolder = new StatusHolder();
        mHandler = new PlayToServiceHandler();

        mPlayToRouteManager = new PlayToRouteManager(getApplicationContext(), mHandler);

        mPlayToRouteManager.setAppMediaRouteListener(new MyCustomMediaRouteListener());

        mPlayToRouteManager.onCreate();

        // The SDK listener calls mPlayToRouteManager, so the client is started only after the
        // route manager exists.
        mCcdiClient = new CcdiClient(getApplicationContext());
        try {
            mCcdiClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            L.e(TAG, "CCdiClient initSdk has AcerCloudIllegalArgumentException!");
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "CCdiClient initSdk has AcerCloudIllegalStateException!");
            e.printStackTrace();
        }

        // Controls come after the route manager because each constructor is given it.
        mControlList = new ArrayList<PlayToDeviceControl>();
        initController();
        for (PlayToDeviceControl mControl : mControlList) {
            mControl.onCreate();
        }

        // Actions handled by CmdBroadcastReceiver; these strings must match the ones compared in
        // onReceive.
        IntentFilter playPauseFilter = new IntentFilter();
        playPauseFilter.addAction("com.galdador.android.clearfi.musicservicecommand.next");
        playPauseFilter.addAction("com.galdador.android.clearfi.musicservicecommand.togglepause");
        playPauseFilter.addAction("com.galdador.android.clearfi.musicservicecommand.previous");
        playPauseFilter.addAction("stop");
        playPauseFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        playPauseFilter.addCategory(PlayToService.class.getName());
        mCmdBroadcastReceiver = new CmdBroadcastReceiver();
        registerReceiver(mCmdBroadcastReceiver, playPauseFilter);
        
        // The same app type number is passed to the downloader.
        int appType = Sys.getAppType(getPackageName());
        mIsPhotoApp = (2 == appType);
        mImageDownloader = new ImageDownloader(getApplicationContext(), true,
                appType);
        mImageDownloader.setCcdiClient(getCcdiClient());
        // The thumbnail edge is 74 on phones or 90 otherwise, doubled and scaled by density. For
        // example, a phone at density 2.0 gets (int)(74*2*2.0) = 296 pixels square.
        final float density = Graphic.getDensity(this) ;
        if (Sys.isPhone(this)) {
            mImageDownloader.setThumbResolutionSize((int)(74 * 2 * density), (int)(74 * 2 * density));
        } else {
            mImageDownloader.setThumbResolutionSize((int)(90 * 2 * density), (int)(90 * 2 * density));
        }
        // DisplayManager exists only from API 17, so older devices get no presentation display
        // tracking and updatePresentationDisplay returns false.
        if (Build.VERSION.SDK_INT >= 17) {
            mDisplayManager = ((DisplayManager)getSystemService(Context.DISPLAY_SERVICE));
            if (mDisplayListener == null) {
                mDisplayListener = new DisplayManager.DisplayListener() {

                    @Override
                    public void onDisplayRemoved(int displayId) {
                        updatePresentationDisplay();
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {

                    }

                    @Override
                    public void onDisplayAdded(int displayId) {
                        updatePresentationDisplay();
                    }
                };
            }
            // Display events arrive on mHandler, so updatePresentationDisplay runs on the same
            // thread as the other handler work.
            mDisplayManager.registerDisplayListener(mDisplayListener, mHandler);
            // Called once now so that a presentation display which is already attached is picked
            // up.
            updatePresentationDisplay();
        }
        super.onCreate();
    }

    /**
     * Returns true when a presentation display exists. In that case the control at index 1 becomes
     * current unless the current one already reports device type 1, and mLastPlayToItem is sent to
     * it along with the first display. With no display it passes null to that control and returns
     * false, and setMedia then falls back to the current control's own setMedia.
     */
    private boolean updatePresentationDisplay() {
        if (mDisplayManager == null)
            return false;
        Display[] presentationDisplays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays != null && presentationDisplays.length > 0) {
            if (mCurrentControl == null || mCurrentControl.getDeviceType() != 1) {
                mCurrentControl = mControlList.get(1);
                mCurrentControl.onRouteSelected(mPlayToRouteManager.getSelectedRoute());
            }

            // With no item yet, the display is not passed on, but true is still returned, so
            // setMedia does not call the control itself.
            if (mLastPlayToItem == null) {
                return true;
            }
            mCurrentControl.setMedia(mLastPlayToItem, PLAYTOITEM_FIELD_DEFAULT);
            mCurrentControl.onRoutePresentationDisplayChanged(presentationDisplays[0]);
            return true;
        }
        mControlList.get(1).onRoutePresentationDisplayChanged(null);
        return false;
    }
    /**
     * The index order is a contract: onRouteSelected uses the route type as the list index, and
     * updatePresentationDisplay assumes the control at index 1.
     */
    private void initController() {
        mControlList.add(0,
                new ChromeCastControl(this, mPlayToRouteManager, mHandler));
        mControlList.add(1,
                new MiraCastControl(this, mPlayToRouteManager, mHandler));
        mControlList.add(2,
                new DmrControl(this, mPlayToRouteManager, mHandler));
        mControlList.add(3,
                new CloudPCControl(this, mPlayToRouteManager, mHandler));
    }

    public CcdiClient getCcdiClient() {
        return mCcdiClient;
    }

    /**
     * This expects a selected route, because its name is read. It records the item as the last
     * one, switches streaming power mode on, and starts the thumbnail download for mPlayingIndex.
     * That index is what lets the MSG_IMAGE_LOADED handler drop thumbnails that are out of date.
     */
    private void createNotification(PlayToItem playToItem) {
        if (playToItem == null) {
            L.w(TAG, "createNotification fail for playToItem is null") ;
            return ;
        }
        // The notification manager is built once; after that only its content intent is retargeted
        // to the new item's source.
        if (mPlayerNotificationManager == null) {
            mPlayerNotificationManager = new PlayToServiceNotificationManager(this, playToItem.mMediaSource);
        } else {
            mPlayerNotificationManager.updateContentIntent(playToItem.mMediaSource);
        }
        final MediaRouter.RouteInfo selectedRoute = mPlayToRouteManager.getSelectedRoute();
        mLastPlayToItem = playToItem;
        mPlayerNotificationManager.createNotification(playToItem.mTitle, selectedRoute.getName(),
                null, isPlaying());
        try {
            // Stream power mode switched on here is switched off again by dismissNotification on
            // its background thread.
            mCcdiClient.updateStreamPowerMode(true);
        } catch (AcerCloudException e) {
            L.e(TAG, "updateStreamPowerMode error: " + e.getMessage());
        }
        
        // download the thumbnail; the notification is updated once the bitmap is loaded
        triggerdownload(mPlayingIndex, playToItem);
    }

    /**
     * Expects a selected route whenever the notification manager exists, because the route name
     * goes into the view.
     */
    public void updateNotification(String title, Bitmap bitmap, boolean isPlaying) {
        final MediaRouter.RouteInfo selectedRoute = mPlayToRouteManager.getSelectedRoute();
        if (mPlayerNotificationManager != null)
            mPlayerNotificationManager.updateNotificationView(title, selectedRoute.getName(),
                    bitmap, isPlaying);
    }

    /**
     * Does nothing before the first createNotification has built the manager.
     */
    public void updateNotification(boolean isPlaying) {
        if (mPlayerNotificationManager != null)
            mPlayerNotificationManager.updateNotificationView(isPlaying);
    }

    /**
     * Created on the first call and reused afterwards. Returns null while mCcdiClient is null.
     */
    public MiniDmsHttpClient getMiniDmsHttpClient() {
        if (mMiniDmsHttpClient == null && mCcdiClient != null) {
            mMiniDmsHttpClient = new MiniDmsHttpClient(mCcdiClient);
        }
        return mMiniDmsHttpClient;
    }
    
    public ImageDownloader getImageDownloader() {
        return mImageDownloader;
    }

    /**
     * Register the DLNA interface result receiver
     */
    public void registerDlnaResultReceiver() {
        if (mResultReceiver == null) {
            mResultReceiver = new DlnaInterfaceResultReceiver(mHandler);
            registerReceiver(mResultReceiver, mResultReceiver.getIntentFilter());
            L.i(TAG, "DlnaInterfaceResultReceiver");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a restart with a null intent needs no handling.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mPlayToService;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Runs when all clients have unbound. The service stays only if a control is selected and
        // a list is cached, which are the same conditions playSelect needs to step to another
        // item.
        if (mCurrentControl == null || !hasBgpCache()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * onRouteSelected treats -1 and -2 from here as no control, and any other value as an index
     * into mControlList.
     */
    private int getRouteType() {
        return mPlayToRouteManager.getSelectRouteType();

    }

    /**
     * Binder calls arrive on binder threads. Most post a Runnable to mHandler so they run in order
     * on the main thread. The getters, status callback registration, both list setters and
     * clearMedia change fields directly on the binder thread instead.
     */
    private final IPlayToService.Stub mPlayToService = new IPlayToService.Stub() {

        @Override
        public void increaseVolume() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.increaseVolume();
                    }
                }
            });

        }

        @Override
        public void decreaseVolume() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.decreaseVolume();
                    }
                }
            });
        }

        @Override
        public void setVolume(final int volume) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.setVolume(volume);
                        // The log shows the given volume next to the value the control converts it
                        // to with getDeviceVolume.
                        L.i(TAG, "CHANGE VOLUME" + volume + " , translate=:"
                                + mCurrentControl.getDeviceVolume(volume));
                    }
                }
            });
        }
        @Override
        public void play() throws RemoteException {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.play();
                    }
                }
            });
        }

        @Override
        public void resume() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.resume();
                    }
                }
            });
        }

        @Override
        public void pause() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.pause();
                    }
                }
            });
        }

        @Override
        public void seekTo(final double position) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentControl != null) {
                        mCurrentControl.seekTo(position);
                    }
                }
            });
        }

        @Override
        public void setMedia(final PlayToItem playToItem, final String dmsUuid) throws RemoteException {
            L.i(TAG, "setMedia:" + playToItem.mUrl);
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Nothing is sent while no route, or only the default route, is selected.
                    MediaRouter.RouteInfo selectedRoute = mPlayToRouteManager.getSelectedRoute();
                    if (selectedRoute == null || selectedRoute.isDefault()) {
                        return;
                    }
                    if (mCurrentControl != null && playToItem != null) {
                        // Dismissing switches stream power mode off in the background. The
                        // MSG_DESTROY_CCD_SDK that follows does nothing here because mIsDestroyed
                        // is false.
                        dismissNotification();
                        
                        // The same URL as the last item is not resent. Clients get a success
                        // result, and outside photo apps the control is told the content is open.
                        if (mLastPlayToItem != null
                                     && mLastPlayToItem.mUrl.equals(playToItem.mUrl)) {
                            //show the same photo 
                          OnMediaHasShowOnOtherDisplay(true);
                          if(!mIsPhotoApp) {
                              mCurrentControl.onMediaContentOpened();
                          }
                        } else {
                            // The new item must be stored before updatePresentationDisplay,
                            // because that method reads mLastPlayToItem to send it to the display.
                            mLastPlayToItem = playToItem;
                            if (!updatePresentationDisplay()) {
                                mCurrentControl.setMedia(playToItem, dmsUuid);
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void registerPlayToStatusCallback(IPlayToStatusCallback cb) throws RemoteException {
            // Unlike most calls, this runs on the binder thread. If the current control reports
            // device type 1, each registration also sends a pause-playback broadcast.
            mPlayToStatusCallback.register(cb);
            L.i(TAG, "register IPlayToStatusCallback");
            if (mCurrentControl != null && mCurrentControl.getDeviceType() == 1) {
                PlayToRouteManager.sendPausePlaybackBroadcast(PlayToService.this);
            }
        }

        @Override
        public void unregisterPlayToStatusCallback(IPlayToStatusCallback cb) throws RemoteException {
            mPlayToStatusCallback.unregister(cb);
            L.i(TAG, "unregister IPlayToStatusCallback");
        }

        @Override
        public void registerMediaRouteCallback(final IMediaRouteCallback cb) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    L.i(TAG, "register IMediaRouteCallback");
                    mMediaRouteCallback.register(cb);
                    // beginBroadcast returns the number of registered callbacks. A count of 1
                    // means this is the first route client, which triggers initSDK with true.
                    int count = mMediaRouteCallback.beginBroadcast();
                    mMediaRouteCallback.finishBroadcast();
                    if (count == 1) {
                        try {
                            mCcdiClient.initSDK(mSDKIniListener, true);
                        } catch (AcerCloudIllegalArgumentException e) {
                            L.e(TAG, "mCCdiClient initSDK has AcerCloudIllegalArgumentException!");
                            e.printStackTrace();
                        } catch (AcerCloudIllegalStateException e) {
                            L.e(TAG, "mCCdiClient initSDK has AcerCloudIllegalStateException!");
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public void unregisterMediaRouteCallback(final IMediaRouteCallback cb) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    L.i(TAG, "unregister IMediaRouteCallback");
                    mMediaRouteCallback.unregister(cb);
                    int count = mMediaRouteCallback.beginBroadcast();
                    mMediaRouteCallback.finishBroadcast();
                    // When the last route client leaves, the route manager gets callback mode -1.
                    if (count == 0) {
                        mPlayToRouteManager.changeCallbackMode(-1);
                    }
                }
            });
        }

        @Override
        public void setPlayToItems(final List<PlayToItem> playToItems, final int selectIndex, boolean playingState)
                throws RemoteException {
            // A null or empty list keeps the previous list, index and slideshow flag, but
            // mBasePlayToItems is still cleared. The method returns early when the index is past
            // the end or no control is selected. For example, 3 items with selectIndex 3 gives 3
            // <= 3, so no notification is built and pending slideshow ticks are left as they are.
            L.i(TAG, "selectIndex" + selectIndex + ", items:" + (playToItems == null ? "null" : playToItems.size())
                    + ",playingState" + playingState);
            if (playToItems != null && playToItems.size() > 0) {
                mPlayToItems = playToItems;
                mPlayingIndex = selectIndex;
                mIsSlideShow = playingState;
            }
            mBasePlayToItems = null;
            if (mPlayToItems == null || mPlayToItems.size() <= selectIndex || mCurrentControl == null) {
                return;
            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Checked again on the handler thread, because clearMedia or
                    // setBasePlayToItems may null the list before this Runnable runs.
                    if (mPlayToItems == null) {
                        L.i(TAG, "playToItemList is null");
                    } else {
                        PlayToItem playToItem = mPlayToItems.get(selectIndex);
                        createNotification(playToItem);
                    }
                }
            });

            // Any pending slideshow tick is dropped, and a new one is scheduled five seconds out
            // only for photo apps with playingState true.
            mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
            if (!mIsPhotoApp) {
                return;
            }
            if (playingState) {
                mHandler.sendEmptyMessageDelayed(MSG_SLIDESHOW_NEXT, SLIDESHOW_FREQUENCY);
            }
        }

        // Mirrors setPlayToItems for light items. The notification needs a FetchDataTask to load
        // the full item first.
        @Override
        public void setBasePlayToItems(List<BasePlayToItem> items, int selectIndex, boolean playingState)
                throws RemoteException {
            if (items != null && items.size() > 0) {
                mBasePlayToItems = items;
                mPlayingIndex = selectIndex;
                mIsSlideShow = playingState;
            }
            mPlayToItems = null;
            if (mBasePlayToItems == null || mBasePlayToItems.size() <= selectIndex || mCurrentControl == null) {
                return;
            }

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // A running notification fetch is terminated, so only the latest selection
                    // produces a notification.
                    if (mFetchNotifyTask != null) {
                        mFetchNotifyTask.terminate();
                    }
                    if (mBasePlayToItems != null) {
                        mFetchNotifyTask = new FetchDataTask(FetchDataTask.ACTION_CREATE_NOTIFICATION);
                        // Reads mPlayingIndex when the Runnable runs, not the selectIndex that was
                        // passed in.
                        mFetchNotifyTask.execute(mBasePlayToItems.get(mPlayingIndex));
                    }
                }
            });
            
            mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
            if (!mIsPhotoApp) {
                return;
            }
            if (playingState) {
                mHandler.sendEmptyMessageDelayed(MSG_SLIDESHOW_NEXT, SLIDESHOW_FREQUENCY);
            }
        }

        @Override
        public void playPause() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    onPlayPauseCmd();
                }
            });
        }

        @Override
        public void setSelectedRouteId(final String routeId) throws RemoteException {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                      if(mPlayToRouteManager != null){
                          
                          // Null ids and the id that is already selected are ignored.
                          if (routeId == null) {
                              return;
                          }
                          final String nowRouteId = mPlayToRouteManager.getSelectedRouteId();
                          if (routeId.equals(nowRouteId)) {
                              return;
                          }
                          // Stored before the switch is requested, so onRouteUnselected can
                          // compare it with the default route's id.
                          mDestinationRouteId = routeId;
                          mPlayToRouteManager.setRouteById(routeId);
                      }
                }
            });
        }

        @Override
        public int getNowPlayingIndex() throws RemoteException {
            return mPlayingIndex;
        }

        @Override
        public List<PlayToItem> getPlayToItems() throws RemoteException {
            // With no full list cached, clients still get a list: it holds the last item, or
            // nothing. This way a single item sent through setMedia is still reported.
            if (mPlayToItems != null && mPlayToItems.size() > 0) {
               return mPlayToItems;
            }
            List<PlayToItem> items = new ArrayList<PlayToItem>();
            if (mLastPlayToItem != null) {
                items.add(mLastPlayToItem);
            }
            return items;
        }
        
        @Override
        public List<BasePlayToItem> getBasePlayToItems() throws RemoteException {
            // Never returns null; an empty list stands for no cache.
            if (mBasePlayToItems != null) {
                return mBasePlayToItems ;
            }
            return new ArrayList<BasePlayToItem>() ;
        }

        @Override
        public boolean getNowPlayingState() throws RemoteException {
            return isPlaying();
        }

        @Override
        public void updateRouteInfo() throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    final int count = mMediaRouteCallback.beginBroadcast();
                    // No route list is queried while no clients are registered. Each early return
                    // ends the broadcast first.
                    if (count < 1) {
                        mMediaRouteCallback.finishBroadcast();
                        return;
                    }
                    List<PacrelableRouteInfo> parcList = mPlayToRouteManager.getPacrelableRoutes();
                    if (parcList == null) {
                        mMediaRouteCallback.finishBroadcast();
                        return;
                    }
                    for (int i = 0; i < count; i++) {
                        try {
                            mMediaRouteCallback.getBroadcastItem(i).onGetRouteListFromService(parcList);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    mMediaRouteCallback.finishBroadcast();
                }
            });
        }

        @Override
        public void changeMediaRouteCallbackMode(final int flag) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mPlayToRouteManager.changeCallbackMode(flag);
                }
            });
        }

        @Override
        public void clearMedia() throws RemoteException {
            // Only the lists and index are reset. The control, last item, notification and
            // slideshow flag stay, so getPlayToItems still returns the last item, and hasBgpCache
            // now lets onUnbind and playSelect stop the service.
            mBasePlayToItems = null;
            mPlayToItems = null;
            mPlayingIndex = INVALID_INDEX ;
        }
    };

    /**
     * Sends the status to every registered status client and returns how many there were.
     * playSelect uses that count to decide whether it may advance.
     */
    public int onMediaStatusChanged(final double streamPosition, final double streamDuration, final double volume,
            final int playerState) {


        int itemCount = mPlayToStatusCallback.beginBroadcast();
        for (int i = 0; i < itemCount; i++) {
            try {
                mPlayToStatusCallback.getBroadcastItem(i).onStatusChanged(streamPosition, streamDuration, volume,
                        playerState);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mPlayToStatusCallback.finishBroadcast();
        return itemCount;
    }

    /**
     * playNext and playPrev return true only when a move to another item was started.
     */
    public boolean playNext() {
        return playSelect(PLAY_NEXT) ;
    }
    
    public boolean playPrev() {
        return playSelect(PLAY_PREV) ;
    }
    /**
     * Steps to the neighbouring item in whichever list is cached and wraps around. In photo apps
     * it keeps stepping past items whose mMediaType is not 0 until it finds one, comes back to the
     * start index, or has taken total steps.
     */
    private boolean playSelect(int selected) {
        // Pending ticks are removed first, so neither fires against the item being replaced.
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        mHandler.removeMessages(MSG_UPDATE_STATUS);
        if (mCurrentControl == null) {
            return false;
        }

        // nothing to do here while status callbacks are registered
        if (onMediaStatusChanged(0, 0, 0, 30013) > 0) {
            return false;
        }

        // With no cached list there is nothing to step through, so the service stops itself.
        if (!hasBgpCache()) {
            stopSelf();
            return false;
        }
        mCurrentControl.pause();
        PlayToItem item = null;
        BasePlayToItem basePlayToItem = null ;
        int nextIndex = 0;
        if (mPlayToItems != null && mPlayToItems.size() > 0) {
            // playList has set in playToService
            int total = mPlayToItems.size();
            // Adding total keeps the dividend non-negative, because Java's % keeps the sign of the
            // dividend. For example, 4 items at index 0 with PLAY_PREV give (0+4-1)%4 = 3.
            nextIndex = (mPlayingIndex + total + selected) % total;
            item = mPlayToItems.get(nextIndex);
            if (mIsPhotoApp) {
                // use nextIndex as searchIndex
                int count = 0;
                while (count < total && item.mMediaType != 0 && nextIndex != mPlayingIndex) {
                    nextIndex = (nextIndex + total + selected) % total;
                    item = mPlayToItems.get(nextIndex);
                    count++;
                }
            }
        } else if (mBasePlayToItems != null && mBasePlayToItems.size() > 0) {
            int total = mBasePlayToItems.size();
            nextIndex = (mPlayingIndex + total + selected) % total;
            basePlayToItem = mBasePlayToItems.get(nextIndex);
            if (mIsPhotoApp) {
                int count = 0;
                while (count < total && basePlayToItem.mMediaType != 0 && nextIndex != mPlayingIndex) {
                    nextIndex = (nextIndex + total + selected) % total ;
                    basePlayToItem = mBasePlayToItems.get(nextIndex);
                    count++;
                }
            }
        } else {
            L.w(TAG, "abnormal playto cache is empty") ;
            return false;
        }
        // Landing on the same index means no other playable item was found. A single-item list
        // gives (0+1+1)%1 = 0 for next. Photo apps then end the slideshow, and other apps resend
        // the last item; both return false.
        if (nextIndex == mPlayingIndex) {
            if (mIsPhotoApp) {
                // no other photo to play
                mIsSlideShow = false;
                updateNotification(isPlaying());
                return false;
            }
            if (mLastPlayToItem != null) {
                mCurrentControl.setMedia(mLastPlayToItem, null);
                return false;
            }
        }

        // The index moves before playback or the fetch starts, so the thumbnail request in
        // startPlayNext is tagged with the new index.
        mPlayingIndex = nextIndex;
        if (item != null) {
            startPlayNext(item);
        } else if (basePlayToItem != null) {
            // The previous play-next fetch is terminated, so quick repeated commands play only the
            // last choice.
            if (mFetchNextTask != null) {
                mFetchNextTask.terminate();
            }
            mFetchNextTask = new FetchDataTask(FetchDataTask.ACTION_PLAY_NEXT);
            mFetchNextTask.execute(basePlayToItem);
        }

        return true;
    }

    /**
     * Shows the new title with no image and a paused state first. The thumbnail fills in later
     * through MSG_IMAGE_LOADED for mPlayingIndex.
     */
    private void startPlayNext(PlayToItem playToItem) {
        if (playToItem == null) {
            L.w(TAG, "startPlayNext fail for playToItem is null") ;
            return ;
        }
        updateNotification(playToItem.mTitle, null, false);
        triggerdownload(mPlayingIndex, playToItem);
        mLastPlayToItem = playToItem;
        mCurrentControl.setMedia(playToItem, null) ;
    }
    
    /**
     * True when either list holds at least one item. onUnbind, playSelect and the slideshow tick
     * rely on it.
     */
    private boolean hasBgpCache () {
        return (mPlayToItems != null && mPlayToItems.size() > 0)
                || (mBasePlayToItems != null && mBasePlayToItems.size() > 0) ;
    }

    /**
     * Stream power mode is switched off on a new thread, which then posts MSG_DESTROY_CCD_SDK. If
     * updateStreamPowerMode throws, that message is not sent. The notification itself is cancelled
     * at once on the calling thread.
     */
    private void dismissNotification() {
        Thread closeNotifyThread = new Thread() {
            @Override
            public void run() {
                try {
                    mCcdiClient.updateStreamPowerMode(false);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DESTROY_CCD_SDK));
                } catch (AcerCloudException e) {
                    L.e(TAG, "updateStreamPowerMode error: " + e.getMessage());
                }
            }
        };
        closeNotifyThread.start();
        
        if (mPlayerNotificationManager != null) {
            mPlayerNotificationManager.cancelNotification();
        }
    }
    
    /**
     * Maps the item's source to a downloader type and requests its thumbnail, handing pos to the
     * callback that reports to mHandler. Local items use the database id (type 4 for media type 0,
     * else 5). Cloud items use the object id (type 2, or 3 when the thumbnail path starts with
     * /mnt). Source 4 gives type 1, sources 6 and 8 give type 3, and any other source downloads
     * nothing.
     */
    public void triggerdownload(int pos, PlayToItem item) {
        int mediaType = item.mMediaType;
        int source = item.mMediaSource;
        long timeToken = System.currentTimeMillis();

        ImageDLItem imageDLItem = new ImageDLItem();
        String objectId = null;
        long dBid = -1;
        int type = 0;
        switch (source) {
            case VideoDefine.CONTENT_TYPE_LOCAL:
                type = (mediaType == 0) ? 4 : 5;
                dBid = item.mDbid;
                break;
            case VideoDefine.CONTENT_TYPE_CLOUD:
                type = 2;
                objectId = item.mObjectID;
                if (item.mThumbUrl.startsWith("/mnt")) {
                    type = 3;
                }
                break;
            case 4:
                type = 1;
                break;
            case 6:
            case 8:
                type = 3;
                break;
            default:
                return;
        }

        ImageDLCallback dlCallback = new ImageDLCallback(imageDLItem, pos, timeToken, mHandler);
        dlCallback.setIgnoreToken(true);
        mImageDownloader.download(item.mThumbUrl, objectId, dBid, dlCallback, type);
    }

    /**
     * On failure the default route is selected and the slideshow stops. In every case pending
     * ticks are removed and clients get onSetMediaResult on the handler thread. The final check
     * expects mLastPlayToItem to be set while a photo slideshow is playing.
     */
    public void OnMediaHasShowOnOtherDisplay(final boolean isSuccess) {
        if (!isSuccess) {
            mPlayToRouteManager.selectDefaultRoute();
            mIsSlideShow = false;
        }
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                int count = mPlayToStatusCallback.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mPlayToStatusCallback.getBroadcastItem(i).onSetMediaResult(isSuccess);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                mPlayToStatusCallback.finishBroadcast();
            }
        });
        // The slideshow continues only while it is playing, in a photo app, on an item of media
        // type 0.
        if (isPlaying() && mIsPhotoApp && mLastPlayToItem.mMediaType == 0) {
            mHandler.sendEmptyMessageDelayed(MSG_SLIDESHOW_NEXT, SLIDESHOW_FREQUENCY);
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. Every command is ignored
     * while no control is selected.
     */
    public class CmdBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.i(TAG, "mIntentReceiver.onReceive() action= " + action);
            if (action == null) {
                return ;
            }
            if(mCurrentControl == null){
                return ;
            }
            if ("com.galdador.android.clearfi.musicservicecommand.next".equals(action)) {
                playNext();
            } else if ("com.galdador.android.clearfi.musicservicecommand.previous".equals(action)) {
                playPrev();
            } else if ("com.galdador.android.clearfi.musicservicecommand.togglepause".equals(action)) {
                onPlayPauseCmd();
            } else if ("stop".equals(action)) {
                mIsSlideShow = false;
                // Forgetting the last item means a later route selection has nothing to resend.
                mLastPlayToItem = null;
                mCurrentControl.onNotificationClosed();
                mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
                mHandler.removeMessages(MSG_UPDATE_STATUS);
                dismissNotification();
                stopSelf();
            }
        }
    }

    /**
     * Loads the full PlayToItem for a BasePlayToItem in the background, then either
     * plays it or creates the notification for it.
     */
    private class FetchDataTask extends AsyncTask<BasePlayToItem, Void, PlayToItem> {
        
        /**
         * Chooses what onPostExecute does with the loaded item.
         */
        public static final int ACTION_PLAY_NEXT = 0 ;
        public static final int ACTION_CREATE_NOTIFICATION = 1 ;
        private int mAction ;
        /**
         * Checked at the start of doInBackground and again in onPostExecute, so a terminated task
         * never acts on its result.
         */
        private boolean mIsTerminated = false ;
        
        public FetchDataTask (int action) {
            mAction = action;
        }
        
        public void terminate () {
            L.i(TAG, "FetchDataTask terminated") ;
            mIsTerminated = true ;
            // cancel(true) may interrupt the background query, and AsyncTask skips onPostExecute
            // for a cancelled task.
            cancel(true) ;
        }
        
        /**
         * Background processing.
         */
        @Override
        protected PlayToItem doInBackground(BasePlayToItem... params) {
            
            L.i(TAG, "FetchDataTask begin, action = " + mAction + " " + this);
            if (mIsTerminated) {
                L.i(TAG, "FetchDataTask end for being terminated: " + this) ;
                return null ;                
            }
            
            // Only the first parameter is used.
            if (params == null || params.length <= 0 || params[0] == null) {
                L.i(TAG, "FetchDataTask end for bad arguments");
                return null ;
            }
            
            PlayToItem item = null;
            BasePlayToItem basePlayToItem = params[0] ;
            // Only local and cloud sources can be resolved. Any other source yields null, and
            // onPostExecute then does nothing.
            switch (basePlayToItem.mMediaSource) {
                case VideoDefine.CONTENT_TYPE_LOCAL:
                    item = queryLocal(basePlayToItem) ;
                    break;
                case VideoDefine.CONTENT_TYPE_CLOUD:
                    item = queryCloud(basePlayToItem) ;
                    break;
                default:
                    break;
            }
            L.i(TAG, "FetchDataTask end " + this);
            return item;
        }

        @Override
        protected void onPostExecute(PlayToItem result) {
            L.i(TAG, "FetchDataTask onPostExecute: " + result + " " + this);
            if (mIsTerminated || result == null) {
                return ;
            }
            switch (mAction) {
                case ACTION_PLAY_NEXT:
                    startPlayNext(result);
                    break;
                case ACTION_CREATE_NOTIFICATION:
                    createNotification(result);
                    break;
                default:
                 break;
            }
        }
        
        /**
         * Looks the item up by database id in the cloud media table for the device id stored in
         * shared settings, with -1 as the default. The id is passed on as 16 hex digits: 255
         * becomes 00000000000000ff. A null table URI or a query error yields null.
         */
        private PlayToItem queryCloud(BasePlayToItem basePlayToItem) {
            long psnId = Sys.getCloudPCInfoInGlobalSP(PlayToService.this, "cloud_pc_device_id", -1l) ;
            // include AUTHORITY and psnid
            Uri uri = CloudMediaManager.getMediaTableUri(PlayToService.this, psnId) ;
            Cursor cursor = null;
            PlayToItem playToItem = null;
            
            if(uri == null ){
                return playToItem ;
            }
            
            try {
               cursor = getContentResolver().query(uri,
                       VideoDefine.PROJECTION_CLOUD_PLAYTO_ITEM, 
                       "_id='" + basePlayToItem.mDBid + "'",
                       null, 
                       null) ;
               if (cursor != null && cursor.moveToFirst()) {
                   playToItem = DataManager.parseCloudToPlayToItem(cursor, String.format("%016x", psnId), 10000);
               }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed in finally, so the cursor is released on success, on exception and when
                // no row matched.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return playToItem ;
        }
        
        /**
         * Media type 0 is looked up among images and anything else among videos. The parsed item
         * then gets the base item's media type, because the parser is given only the cursor.
         */
        private PlayToItem queryLocal(BasePlayToItem basePlayToItem) {
            // include AUTHORITY
            Uri uri = null;
            int mediaType = basePlayToItem.mMediaType;
            if (mediaType == 0) {
                uri =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            
            Cursor cursor = null;
            PlayToItem playToItem = null;
            try {
               cursor = getContentResolver().query(uri,
                       VideoDefine.PROJECTION_LOCAL_PLAYTO_ITEM, 
                       "_id='" + basePlayToItem.mDBid + "'", 
                       null,
                       null) ;
               if (cursor != null && cursor.moveToFirst()) {
                   playToItem = DataManager.parseLocalPlayToItem(cursor);
                   playToItem.mMediaType = basePlayToItem.mMediaType;
               }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return playToItem ;
        }

    }

    private class PlayToServiceHandler extends Handler {
        /**
         * super() binds the handler to the looper of the creating thread, which is the main thread
         * because onCreate builds it.
         */
        public PlayToServiceHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_STATUS:
                /*
                 * Reads the status of the current control and reports it; reposts itself
                 * every second unless the player is buffering.
                 */
                if (mCurrentControl != null) {
                    mCurrentControl.updateStatusHolder(mStatusHolder);
                    int mediaState = mStatusHolder.playerState;
                    // While the state is 30013, neither the report nor the repost happens, so
                    // polling stops until something sends MSG_UPDATE_STATUS again, such as
                    // onPlayPauseCmd.
                    if (mediaState != 30013) {

                        // Volume goes through getAndroidVolume before it is reported.
                        double volume = mCurrentControl.getAndroidVolume(mStatusHolder.volume);
                        long streamPosition = mStatusHolder.streamPosition;
                        long streamDuration = mStatusHolder.streamDuration;
                        onMediaStatusChanged(streamPosition, streamDuration, volume, mediaState);
                        mHandler.removeMessages(MSG_UPDATE_STATUS);
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, UPDATE_STATUS_FREQUENCY);
                    }
                    // The notification's play state is refreshed on each tick, even when the
                    // report is skipped.
                    updateNotification(isPlaying());
                }
                break;
            case MSG_SLIDESHOW_NEXT:
                // A tick advances only while the slideshow is on, a non-default route is selected
                // and a list is cached. Otherwise it is dropped without being rescheduled.
                if (mIsSlideShow && mPlayToRouteManager != null &&
                        !mPlayToRouteManager.getSelectedRoute().isDefault() && hasBgpCache()) {
                    playNext();
                }
                break;
            case 7001:
                L.i(TAG, "[PlayTo] MSG_DLNA_INTERFACE_NOTIFY_GET_URL");

                Intent intent = (Intent)msg.obj;
                String value = null;
                if (intent != null) {
                    value = intent.getStringExtra("com.galdador.AcerDLNAInterface.VALUE_RESULT_URL");
                }
                if (value != null && !value.equals("file no exist")) {
                    int startPos = value.indexOf("/res/") + 5;
                    int endPos = value.lastIndexOf('.');
                    if (startPos > endPos) {
                        endPos = value.length();
                    }
                    String encodeUrl = null;
                    try {
                        encodeUrl = URLEncoder.encode(value.substring(startPos), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        L.e(TAG, "UnsupportedEncodingException:" + value);
                    }
                    if (encodeUrl != null && mCurrentControl != null && mLastPlayToItem != null) {
                        mLastPlayToItem.mTransUrl = value.substring(0, startPos) + encodeUrl;
                        mCurrentControl.loadMediaContent(mLastPlayToItem);
                    }
                }
                break;
            case ImageDLCallback.MSG_IMAGE_LOADED:
                ImageDLItem bmpItem = (ImageDLItem) msg.obj;
                // msg.arg1 is the playing index the thumbnail was requested for
                if (mPlayingIndex != msg.arg1) {
                    // Thumbnails for an index that is no longer playing are recycled here, because
                    // nothing else will use them.
                    if (bmpItem.bitmap != null && !bmpItem.bitmap.isRecycled()) {
                        bmpItem.bitmap.recycle();
                    }
                    break;
                }
                if (bmpItem.bitmap.isRecycled()) {
                    L.i(TAG, "recycled bitmap");
                    break;
                }
                // createNotification starts a fresh thumbnail download, so this bitmap is not
                // used. The next MSG_IMAGE_LOADED message for the same index fills in the view.
                if (mPlayerNotificationManager == null ) {
                    if (mLastPlayToItem != null) {
                        createNotification(mLastPlayToItem) ;
                    }
                    break;
                }
                mPlayerNotificationManager.updateNotificationView(bmpItem.bitmap);
                break;
            case MSG_DESTROY_CCD_SDK:
                if (mCcdiClient != null && mIsDestroyed) {
                    L.i(TAG, "ccd deInitSDK after doing dismissNotification()");
                    try {
                        mCcdiClient.deInitSDK();
                    } catch (AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Any other code is only logged.
            default:
                L.w(TAG, msg.what + ":" + msg.toString());
                break;

            }
        }
    }
    /**
     * Whatever the result code, the route manager is switched to callback mode 4; the code itself
     * is only logged.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int resultCode) {
            mPlayToRouteManager.changeCallbackMode(4);
            L.i(TAG, "initial ccdiclient result:" + resultCode);

        }
    };

    /**
     * Filled by the current control in updateStatusHolder. Position and duration are longs here
     * but reach clients as doubles through onMediaStatusChanged.
     */
    public class StatusHolder {
        public long streamDuration;
        public long streamPosition;
        public double volume;
        public int playerState;

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("streamDuration:").append(streamDuration);
            builder.append(",streamPosition:").append(streamPosition);
            builder.append(",volume:").append(volume);
            builder.append(",playerState:").append(playerState);
            return builder.toString();
        }
    }

    /**
     * Receives route events from PlayToRouteManager. Added, changed, removed, selected and
     * unselected routes are forwarded to route clients as PacrelableRouteInfo, and selection
     * changes also switch mCurrentControl.
     */
    private class MyCustomMediaRouteListener implements CustomMediaRouteListener {

        @Override
        public void onRouteVolumeChanged(MediaRouter.RouteInfo routeInfo) {
            L.i(TAG, routeInfo.toString());

        }

        @Override
        public void onRouteUnselected(MediaRouter.RouteInfo routeInfo) {
            L.i(TAG, routeInfo.toString());
            if (mCurrentControl != null) {
                mCurrentControl.onRouteUnselected(routeInfo);
            }

            int count = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteUnselected(new PacrelableRouteInfo(routeInfo));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();

            // The default route is selected here directly when no target id was recorded, or the
            // target is the default route's id, and isDefaultValid returns false. Clearing the id
            // afterwards means each request is considered only once.
            if ((mDestinationRouteId == null
                    || mPlayToRouteManager.getDefaultRoute().getId().equals(mDestinationRouteId))
                    && !mPlayToRouteManager.isDefaultValid()) {
                onRouteSelected(mPlayToRouteManager.getDefaultRoute());
            }
            mDestinationRouteId = null;
        }

        /**
         * Type -1 or -2 tears down playback and stops the service. Any other type picks the
         * control at that index, gives it the route and resends the last item. Clients are told of
         * the selection in both cases.
         */
        @Override
        public void onRouteSelected(MediaRouter.RouteInfo routeInfo) {
            int type = getRouteType();
            L.i(TAG, routeInfo.toString() + ":" +type);

            if (type == -2
                    || type == -1) {
                mCurrentControl = null;
                mLastPlayToItem = null;
                mIsSlideShow = false;
                mHandler.removeMessages(MSG_UPDATE_STATUS);
                mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
                dismissNotification();
                // stopSelf takes effect only once no client is bound.
                stopSelf();
            } else {
                mCurrentControl = mControlList.get(type);
                mCurrentControl.onRouteSelected(routeInfo);
                if (mLastPlayToItem != null) {
                    mCurrentControl.setMedia(mLastPlayToItem, null);
                }
            }

            int count = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteSelected(new PacrelableRouteInfo(routeInfo));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();
        }

        @Override
        public void onRouteRemoved(MediaRouter.RouteInfo routeInfo) {
            L.i(TAG, routeInfo.toString());
            int count = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteRemoved(new PacrelableRouteInfo(routeInfo));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter.RouteInfo routeInfo) {
            L.i(TAG, routeInfo.toString());

        }

        @Override
        public void onRouteChanged(MediaRouter.RouteInfo routeInfo) {
            L.i(TAG, routeInfo.toString());
            int count = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteChanged(new PacrelableRouteInfo(routeInfo));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();

        }

        @Override
        public void onRouteAdded(MediaRouter.RouteInfo routeInfo) {
            L.i(TAG, routeInfo.toString());
            int count = mMediaRouteCallback.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    mMediaRouteCallback.getBroadcastItem(i).onRouteAdded(new PacrelableRouteInfo(routeInfo));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mMediaRouteCallback.finishBroadcast();
        }

        /**
         * Reports the new session's volume to status clients; 0 is sent when no control is
         * selected.
         */
        @Override
        public void onSessionStarted(ApplicationMetadata applicationMetadata) {
            double volume = 0;
            if (mCurrentControl != null) {
                mCurrentControl.updateStatusHolder(mStatusHolder);
                volume = mCurrentControl.getAndroidVolume(mStatusHolder.volume);
            }
            int count = mPlayToStatusCallback.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    mPlayToStatusCallback.getBroadcastItem(i).onVolumeChanged(volume);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mPlayToStatusCallback.finishBroadcast();
        }
    }

    /**
     * Restarts status polling one second out, so a poll stopped on state 30013 resumes, then
     * toggles the control. The notification shows the boolean that playPause returned, or false
     * when there is no control.
     */
    private void onPlayPauseCmd() {
        mHandler.removeMessages(MSG_UPDATE_STATUS);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, UPDATE_STATUS_FREQUENCY);
        boolean isPlayCmd = false ;
        if (mCurrentControl != null ) {
            isPlayCmd = mCurrentControl.playPause();
        }
        if (mPlayerNotificationManager != null) {
            mPlayerNotificationManager.updateNotificationView(isPlayCmd);
        }
    }
    
    /**
     * Photo apps report the slideshow flag, and other apps ask the current control; with no
     * control the result is false.
     */
    private boolean isPlaying () {
        if (mIsPhotoApp) {
            return mIsSlideShow ;
        }
        if (mCurrentControl == null) {
            return false ;
        }
        return mCurrentControl.isPlaying();
    }

    /**
     * abandon AudioFocus
     */
    public void abandonAudioFocus() {

        if(mAudioFocusListener != null){

            getAudioManager().abandonAudioFocus(mAudioFocusListener);
        }
        // The listener is dropped so the next requestAudioFocus builds a new one.
        mAudioFocusListener = null;
    }

    /**
     * request AudioFocus
     */
    public void requestAudioFocus() {
        // The listener is reused across calls. Any loss, whether transient or ducking, goes to the
        // current control as onAudioFocusLoss, and a gain is only logged.
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.i(TAG, "Audio focus change: " + focusChange);
                    if (mCurrentControl != null) {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                L.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                L.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                                mCurrentControl.onAudioFocusLoss();
                                break;
                            default:
                        }
                    }
                }
            };
        }
        getAudioManager().requestAudioFocus(mAudioFocusListener,
                                       AudioManager.STREAM_MUSIC,
                                       AudioManager.AUDIOFOCUS_GAIN);

    }

    /**
     * Fetched on first use; synchronized so concurrent callers do not race the lazy fetch.
     */
    public synchronized AudioManager getAudioManager () {
        if (mAudioManager
                == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager;
    }

}
