/*
 * Drives a DLNA media renderer for the play-to service through a bound remote DLNA service,
 * turning its asynchronous command results into a small state machine. Binding in onCreate
 * delivers the IDlnaService, and its callback posts each renderer result to the handler thread,
 * where handleDmrCallback moves mStatus from detached through attached and opened to playing.
 * setMedia chooses the media server id, and loadMediaContent either attaches or stops the current
 * stream. Because stopAsync is tagged 30021 and a 30021 result reopens the current item, a new
 * item is played by stopping the old one. Volume is held in renderer units and scaled against
 * sLocalMaxVolume for the Android side.
 */
package com.galdador.c5video.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;
import com.galdador.cloudmediacorelib.service.DlnaServiceWrapper;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;

public class DmrControl extends PlayToDeviceControl {
    private static final String TAG = "DmrControl";

    /**
     * Delay between progress polls while playing, so the position refreshes about twice a second.
     */
    private static final long HALF_SECOND = 500L;

    /**
     * Set when the binding connects and cleared on disconnect, so it is null before connection and
     * after a disconnect.
     */
    private IDlnaService mDlnaService;
    private DlnaServiceWrapper.ServiceToken mToken;

    /**
     * Sent with the renderer id on attach; checkDmsUuid keeps it across items unless detection
     * changes it.
     */
    private String mDmsUuid;
    /**
     * Taken from the selected route's description; callbacks carrying any other id are dropped.
     */
    private String mDmrUuid;

    /**
     * Only handleDmrCallback, detachDmr and onRouteSelected move between these states.
     */
    private static final int STATUS_DETACHED = 0;
    private static final int STATUS_ATTACHED = 1;
    private static final int STATUS_OPENED = 2;
    private static final int STATUS_PLAYING = 3;
    private int mStatus = STATUS_DETACHED;

    /**
     * Seconds: position comes from 30006 results, duration from a local MediaPlayer in
     * milliseconds divided by 1000.
     */
    private double mDuration = 0;
    private double mPosition = 0;

    /**
     * -1 means unknown; getVolumeInfo fills these and detachDmr resets them.
     */
    private int mMaxVolume = -1;
    private int mMinVolume = -1;
    private int mCurVolume = -1;

    public DmrControl(PlayToService service, PlayToRouteManager routeManager, Handler handler) {
        super(service, routeManager, handler);
    }

    @Override
    public int getDeviceType() {
        // DMR device type
        return 2;
    }

    @Override
    public void setMedia(PlayToItem playToItem, String dmsUuid) {
        L.i(TAG);
        String url = playToItem.mUrl;
        boolean isDlna = !isNeedToTransUrl(url);
        // Runs before either load path because a changed or null server id detaches the renderer,
        // and that forces a fresh attach.
        mDmsUuid = checkDmsUuid(dmsUuid, isDlna);
        if (!isDlna) {
            startLoadMediaUrlTask(playToItem);
        } else {
            loadMediaContent(playToItem);
        }
    }

    /**
     * DLNA media with an empty id keeps the current one. Other media gets "unknown" when signed in
     * to the cloud, else the installed media server's id, else null. Example: current "a" and new
     * "b" detaches and returns "b".
     */
    private String checkDmsUuid(String dmsUuid, boolean isDlna) {
        String tempUuid = null;
        if (isDlna) {
            if (TextUtils.isEmpty(dmsUuid)) {
                tempUuid = mDmsUuid;
            } else {
                tempUuid = dmsUuid;
            }
        } else {
            if (Sys.isSignedInAcerCloud(mService)) {
                tempUuid = "unknown";
            } else if (AcerDmsProvider.isAcerMediaServerInstalled(mService)) {
                tempUuid = AcerDmsProvider.getAcerMediaServerUuid(mService);
            }
        }

        // A null result detaches even when the stored id is already null.
        if (tempUuid == null || !tempUuid.equals(mDmsUuid)) {
            detachDmr();
        }
        return tempUuid;
    }

    @Override
    public void loadMediaContent(PlayToItem playToItem) {
        this.mPlayToItem = playToItem;
        // openDmr sends mTransUrl, so a DLNA url is used as is.
        if (mPlayToItem.mTransUrl == null) {
            mPlayToItem.mTransUrl = mPlayToItem.mUrl;
        }
     
        // When detached, the attach result 30000 later opens the item; otherwise the stop result
        // 30021 reopens it with the item just stored.
        if (mStatus == STATUS_DETACHED) {
            attachDmr();
        } else {
            stopDmr();
        }
    }

    @Override
    public void updateStatusHolder(PlayToService.StatusHolder statusHolder) {
        if (statusHolder != null) {
            // The casts drop fractional seconds.
            statusHolder.streamDuration = (long)mDuration;
            statusHolder.streamPosition = (long)mPosition;
            statusHolder.volume = mCurVolume;
            // Opened, attached and detached all report 30021, just as a stopped state does.
            if (mStatus == STATUS_PLAYING) {
                statusHolder.playerState = 30017;
            } else {
                statusHolder.playerState = 30021;
            }
            L.d(TAG, "updateStatusHolder mDuration: " + mDuration + " mPosition: " + mPosition + " playerState:" + statusHolder.playerState);
        }
    }

    @Override
    public void onCreate() {
        // The token is kept only for unbinding in onDestroy.
        mToken = DlnaServiceWrapper.bindToService(mService, mDlnaServiceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching and unregistering need mDlnaService, so they must come before unbinding;
        // onServiceDisconnected is not called on an unbind.
        detachDmr();
        try {
            if (mDlnaService != null) {
                mDlnaService.unregisterCallback(mDlnaCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DlnaServiceWrapper.unbindFromService(mToken);
    }
    @Override
    public void onRouteSelected(MediaRouter.RouteInfo route) {
        if (route != null) {
            // Selecting a different renderer only marks detached without detaching the old one, so
            // the next load attaches the new renderer.
            String dmrUuidString = route.getDescription();
            if (dmrUuidString != null && !dmrUuidString.equals(mDmrUuid)) {
                mStatus = STATUS_DETACHED;
            }
            // A null description still clears the id, and then every renderer call is skipped and
            // every callback ignored.
            mDmrUuid = dmrUuidString;
        }
    }
    @Override
    public void onRouteUnselected(MediaRouter.RouteInfo route) {
        super.onRouteUnselected(route);
        // Also resets the volume limits, so the next renderer's range is queried afresh.
        detachDmr();
    }

    // Handles the command codes reported back by the DLNA service for this renderer
    private void handleDmrCallback(int command, int result) {
        // Runs on the handler thread; 40000 is the success result for every command checked here.
        L.i(TAG, command + ":" + result);
        switch (command) {
            // Attach result: on success the volume range is read before opening the current item.
            case 30000:
                if (result != 40000) {
                    handleError(result, command);
                } else {
                    mStatus = STATUS_ATTACHED;

                    getVolumeInfo();
                    openDmr();
                }
                break;
                
            // Open result: a failure drops to detached, while success resets the counters and
            // calls playPause, which sends play in the opened state.
            case 30009:
                if (result != 40000) {
                    mStatus = STATUS_DETACHED;
                    handleError(result, command);
                } else {
                    mStatus = STATUS_OPENED;
                    mDuration = 0;
                    mPosition = 0;
                    L.i(TAG);
                    playPause();
                }
                break;
            // Play and pause results only report failures; the status changes arrive as 30025,
            // 30021, 30024 and 30027.
            case 30013:
            case 30015:
            case 30017:
            case 30019:
                if (result != 40000) {
                    Log.w(TAG, "Callback.DMC_AV_PLAY fail , error code = " + result);
                    handleError(result, command);
                }
                break;
            // Progress result whose value is the position. It re-polls only while playing, so the
            // loop ends once the status leaves playing or a negative result arrives.
            case 30006:
                if (mStatus == STATUS_PLAYING && result >= 0) {
                    mPosition = result;
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            getDmrProgress();
                        }
                    }, HALF_SECOND);
                }
                break;
            // Marks playing, fetches the volume if the maximum is still unknown, and starts the
            // progress loop.
            case 30025:
                mStatus = STATUS_PLAYING;

                if (mMaxVolume <= 0) {
                    getVolumeInfo();
                }

                getDmrProgress();
                onMediaContentOpened();
                mService.OnMediaHasShowOnOtherDisplay(true);
                break;
            // Stop result: reopens unless detached. detachDmr sets detached before its own stop,
            // so a detach does not reopen.
            case 30021:
                mHandler.removeMessages(PlayToService.MSG_UPDATE_STATUS);
                if (mStatus != STATUS_DETACHED) {
                    mStatus = STATUS_ATTACHED;
                    openDmr();
                }
                break;
            
            // Only reached while playing; hands over to the service to play the next item.
            case 30024:
                if (mStatus == STATUS_PLAYING) {
                    L.i(TAG, "Play Next");
                    mStatus = STATUS_ATTACHED;
                    mService.playNext();
                }
                break;
            // Reports a stopped state at the last known position, leaving the item opened so
            // playPause can send play again.
            case 30027:
                mStatus = STATUS_OPENED;
                mService.onMediaStatusChanged(mPosition, mDuration, getAndroidVolume(mCurVolume), 30021);
                break;
            default:
                break;
        }
    }

    private IDlnaServiceCallback mDlnaCallback = new IDlnaServiceCallback.Stub() {
        @Override
        public void devNotifyReceived(int command, int deviceType, int errCode) {
            Log.i(TAG, "devNotifyReceived cmd = " + command + " deviceType = " + deviceType);
            // The bit test lets device type 2 or 3 pass; the refresh is posted to the handler
            // thread.
            if ((command == 10000 || command == 10001) 
                    && mHandler != null && (deviceType & 2) == 2) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mPlayToRouteManager != null) {
                            mPlayToRouteManager.refreshDmr();
                        }
                    }
                });
            }
        }

        @Override
        public void dmsActionPerformed(int command, int total, int tableId, String uuid, int result) {
            L.d(TAG, "dmsActionPerformed command: " + command + " uuid: " + uuid + " errCode: " + result);
        }

        @Override
        public void dmrActionPerformed(final int command, String uuid, final int result) {
            L.i(TAG, "dmrActionPerformed command: " + command + " uuid: " + uuid + " errCode: " + result);
            // Arrives on a binder thread; results for any renderer other than the selected one are
            // ignored.
            if (mDmrUuid == null || !mDmrUuid.equals(uuid)) {
                Log.i(TAG, "DMRActionPerformed() incorrect DMRUuid, ignore this callback");
                return;
            }
            // With no duration known, the first progress result reads it from a local MediaPlayer
            // on the original url: 93500 ms gives 93. A failed create is caught, leaving the
            // duration 0 so that the next 30006 retries.
            if (mDuration <= 0 && command == 30006 && mDlnaService != null) {
                try {
                    MediaPlayer mp = MediaPlayer.create(mService.getApplicationContext(), Uri.parse(mPlayToItem.mUrl));
                    mDuration = mp.getDuration() / 1000l;
                    mp.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mHandler != null) {
                // Posting keeps every state change on the handler thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        handleDmrCallback(command, result);
                    }
                });
            }
        }
    };

    /**
     * The position arrives later as a 30006 result.
     */
    private void getDmrProgress() {
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                mDlnaService.avPositionAsync(mDmrUuid);
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }

    private void attachDmr() {
        L.i(TAG, "attachDmr mDmsUuid: " + mDmsUuid + " mDmrUuid: " + mDmrUuid);
        // Without the service or either id nothing is sent, and the status stays detached.
        if (mDlnaService != null && mDmsUuid != null && mDmrUuid != null) {
            try {
                mDlnaService.attachDMRAsync(mDmsUuid, mDmrUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void detachDmr() {
        L.i(TAG, "detachDmr mDmrUuid: " + mDmrUuid);
        // Status and volume are reset even with no service bound.
        mStatus = STATUS_DETACHED;
        mMaxVolume = mMinVolume = mCurVolume = -1;
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                // The stop result finds the status already detached, so it does not reopen.
                mDlnaService.stopAsync(30021, mDmrUuid);
                mDlnaService.detachDMRAsync(mDmrUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopDmr() {
        L.i(TAG, "stopDmr mDmrUuid: " + mDmrUuid);
        
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                // The status is left unchanged, so the resulting 30021 reopens whatever
                // mPlayToItem holds then.
                mDlnaService.stopAsync(30021, mDmrUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openDmr() {
        if (mPlayToItem == null) {
            L.i(TAG, "openDmr fail for playtoItem is null");
            return;
        }
        
        L.i(TAG, "openDmr mDmrUuid: " + mDmrUuid + ":openDmr mNowPlayingMediaUrl:" + mPlayToItem.mTransUrl + " protocol name: " + mPlayToItem.mProtocolName);
        if (mService != null) {
            // Reports a stopped state at zero position before the open is sent.
            mService.onMediaStatusChanged(0d, 0d, getAndroidVolume(mCurVolume), 30021);
        }
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                // The open result comes back as 30009.
                mDlnaService.openAsync(1, 30009, mPlayToItem.mTransUrl, mPlayToItem.mTitle, null, null, null,
                        null, mPlayToItem.mProtocolName, mDmrUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous queries; an exception partway through leaves the remaining fields at their old
     * values.
     */
    private void getVolumeInfo() {
        /* Get Volume */
        if (mDmrUuid != null) {
            try {
                mMaxVolume = mDlnaService.getAVMaxVolume(mDmrUuid);
                mMinVolume = mDlnaService.getAVMinVolume(mDmrUuid);
                mCurVolume = mDlnaService.getAVCurrentVolume(mDmrUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public double getAndroidVolume(double deviceVolume) {
        double result = deviceVolume;
        L.i(TAG, mMaxVolume + ":" + deviceVolume + ":" + sLocalMaxVolume);
        // Maps [min, max] linearly onto [0, sLocalMaxVolume]: min 0, max 100, local 15 and device
        // 40 give 40/100*15 = 6. An unknown range or min equal to max returns the value unchanged.
        if (mMaxVolume >= 0 && mMaxVolume != mMinVolume) {
            result = (deviceVolume - mMinVolume) / (mMaxVolume - mMinVolume) * sLocalMaxVolume;
        }
        return result;
    }

    /**
     * Inverse of getAndroidVolume: with min 0, max 100, local max 15, android 6 gives 100*6/15+0 =
     * 40.
     */
    @Override
    public double getDeviceVolume(double androidVolume) {
        double result = androidVolume;
        L.i(TAG, mMaxVolume + ":" + androidVolume + ":" + sLocalMaxVolume);
        if (mMaxVolume >= 0 && sLocalMaxVolume != 0) {
            // setVolume truncates this value: android 7 gives 46.67, sent as 46.
            result = (((double)(mMaxVolume - mMinVolume)) * androidVolume) / sLocalMaxVolume + mMinVolume;
        }
        return result;
    }

    private ServiceConnection mDlnaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A failure here is only logged, and the service reference is kept.
            mDlnaService = IDlnaService.Stub.asInterface(service);
            try {
                mDlnaService.registerCallback(mDlnaCallback);
                mDlnaService.searchDevices(false);
            } catch (Exception e) {
                L.e(TAG, "callback register fail" + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                if ((mDlnaCallback != null) && (mDlnaService != null)) {
                    mDlnaService.unregisterCallback(mDlnaCallback);
                }
            } catch (Exception e) {
                L.e(TAG, e.toString());
            }
            mDlnaService = null;
        }
    };

    /**
     * Only tells the service that media is no longer shown elsewhere; callers set any status
     * change themselves.
     */
    private void handleError(int errCode, int command) {
        mService.OnMediaHasShowOnOtherDisplay(false);
        Log.w(TAG, "Callback fail , error code = " + errCode + ", command:" + command);
    }

    private void setDmrVolume() {
        if (mDmrUuid != null) {
            try {
                // Sends mCurVolume as is, already in renderer units.
                mDlnaService.setAVVolumeAsync(mCurVolume, mDmrUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void increaseVolume() {
        mCurVolume++;
        // Clamped only when the maximum is known and positive; from an unknown -1 an increase
        // gives 0.
        if (mCurVolume > mMaxVolume && mMaxVolume > 0) {
            mCurVolume = mMaxVolume;
        }
        setDmrVolume();
    }
    @Override
    public void decreaseVolume() {
        mCurVolume--;
        // With an unknown range min equals max (-1), so no clamp applies and the value can go
        // below -1.
        if (mCurVolume < mMinVolume && mMinVolume < mMaxVolume) {
            mCurVolume = mMinVolume;
        }
        setDmrVolume();
    }
    @Override
    public void setVolume(int volume) {
        mCurVolume = (int) getDeviceVolume(volume);
        setDmrVolume();
    }
    @Override
    public void onAudioFocusLoss() {
    }
    @Override
    public void play() {
        // play, resume and pause all toggle through playPause according to the status.
        playPause();
    }
    @Override
    public void resume() {
        playPause();
    }
    @Override
    public void pause() {
        playPause();
    }
    @Override
    public void seekTo(double position) {
        // Stored even when nothing is sent; the next progress result overwrites it.
        mPosition = position;
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                // Fractional seconds are dropped for the renderer.
                mDlnaService.avSeekToAsync((int) position, mDmrUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onNotificationClosed() {
        // Clearing the item first makes the stop result's reopen return early in openDmr.
        mPlayToItem = null;
        stopDmr();
        mPlayToRouteManager.selectDefaultRoute();
    }
    @Override
    public boolean playPause() {
        // Returns true when play is sent or a reload starts. When attached or detached, the item
        // is reloaded, which attaches or stops and reopens. Pausing, or having no service or
        // renderer, returns false.
        boolean handleResume = false;
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                if (mStatus == STATUS_OPENED) {
                    mDlnaService.playAsync(30017, mDmrUuid);
                    handleResume = true;
                } else if (mStatus == STATUS_PLAYING) {
                    mDlnaService.pauseAsync(30019, mDmrUuid);
                } else {
                    loadMediaContent(mPlayToItem);
                    handleResume = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return handleResume;
    }

    @Override
    public boolean isPlaying() {
        return (mStatus == STATUS_PLAYING);
    }
}
