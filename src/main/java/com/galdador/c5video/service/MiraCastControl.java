/*
 * Plays a cast item on a Miracast second screen by hosting a VideoView inside an Android
 * Presentation built for the route's presentation display. Route callbacks drive it. Selecting a
 * route registers a pause-broadcast receiver. A display change tears down any Presentation on
 * another display and builds a new one. setMedia then resolves the item's URL, directly or through
 * the base class's background task for loopback cloud URLs, before loadMediaContent shows the
 * Presentation and hands the URL to the VideoView. Playback, volume and status calls act on that
 * VideoView and the music stream, and are skipped while there is no VideoView.
 */
package com.galdador.c5video.service;

import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

import com.galdador.aop.debug.L;
import com.galdador.c5video.R;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

public class MiraCastControl extends PlayToDeviceControl {
    private static final String TAG = "MiraCastControl";

    private Presentation mPresentation;
    private VideoView mSecondDisplayVideoView = null;
    /**
     * Playback position in milliseconds saved by pause(); -1 means none, so the next prepare
     * starts from the beginning instead of seeking.
     */
    private int mLastPosition = -1;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    private BroadcastReceiver mPausePlayBackBroadcastReceiver;

    private AudioManager mAudioManager;

    public MiraCastControl(PlayToService service, PlayToRouteManager mgr, Handler handler) {
        super(service, mgr, handler);

        mAudioManager = service.getAudioManager();
    }

    @Override
    public int getDeviceType() {
        return 1;
    }

    @Override
    public void onCreate() {
        // The listener is created here and attached when a Presentation's VideoView is built, so
        // onCreate has to run before the first display change.
        mOnPreparedListener = new VideoOnPreparedListener();
    }

    @Override
    public void onRouteSelected(MediaRouter.RouteInfo route) {    
        super.onRouteSelected(route);    
        // The null check keeps a single registration across repeated route selections;
        // onRouteUnselected and onDestroy unregister it and null the field, so the same receiver
        // is never unregistered twice.
        if (mPausePlayBackBroadcastReceiver == null) {
            mPausePlayBackBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() == null)
                        return;

                    if ("com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK".equals(intent.getAction())) {
                        // A missing extra reads as 1, which is ignored, so only a broadcast
                        // carrying another type pauses playback, and only while the Presentation
                        // is on screen.
                        int type = intent.getIntExtra("com.galdador.cloudmediacore.EXTRA_APP_TYPE", 1);
                        if (type != 1 && mPresentation != null && mPresentation.isShowing()) {
                            pause();
                            mService.updateNotification(false);
                            // The Presentation is dismissed but kept, so a later loadMediaContent
                            // or play shows it again on the same display.
                            mPresentation.dismiss();
                        }
                    }
                }
            };
            mService.registerReceiver(mPausePlayBackBroadcastReceiver, new IntentFilter("com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK"));
        }
    }
    
    @Override
    public void onRouteUnselected(MediaRouter.RouteInfo route) {
        super.onRouteUnselected(route);
        if (mPausePlayBackBroadcastReceiver != null) {
            mService.unregisterReceiver(mPausePlayBackBroadcastReceiver);
            mPausePlayBackBroadcastReceiver = null;
        }
    }

    @Override
    public void onRoutePresentationDisplayChanged(Display presentationDisplay) {
        MediaRouter.RouteInfo route = mPlayToRouteManager.getSelectedRoute();
        L.i(TAG, "selected rout: " + route + ", display: " + presentationDisplay);
        // If the current Presentation sits on a different display, or the new display is null, it
        // is torn down and mPresentation becomes null, letting the block below build a new one.
        // Moving from display A to display B dismisses A's Presentation and builds one on B; an
        // unchanged display keeps the existing one.
        removeShowingView(presentationDisplay);

        if (mPresentation == null && presentationDisplay != null) {
            mPresentation = new Presentation(mService,presentationDisplay);

            mPresentation.setContentView(R.layout.presentation_imageview);
            mPresentation.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    PlayToRouteManager.sendPausePlaybackBroadcast(mService);
                }
            });

            mSecondDisplayVideoView = (VideoView) mPresentation.findViewById(R.id.presentationVideoView);
            mSecondDisplayVideoView.setOnPreparedListener(mOnPreparedListener);
            mSecondDisplayVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clears pending handler messages with what 1, then asks the service for the
                    // next item.
                    mHandler.removeMessages(1);
                    mService.playNext();
                }
            });
            mSecondDisplayVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning true marks the error handled, so the player does not go on to call
                    // the completion listener and an error never triggers playNext.
                    L.e(TAG, what + ":" + extra);
                    mHandler.removeMessages(1);
                    return true;
                }
            });

            // The Presentation is built on the service context, which has no activity window, so a
            // system window type is set before it is ever shown. Android R and later give it a
            // window context of its own type and refuse another.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                mPresentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            // An item chosen before the display existed was stored by loadMediaContent; it is
            // reloaded now through setMedia, which also resets the saved position.
            if (mPlayToItem != null) {
				setMedia(mPlayToItem, null);
			}
            L.i(TAG, "Presentation created");
        }
    }

    private void removeShowingView(Display presentationDisplay) {
        // A Presentation built here always has a non-null display, so a null argument, as from
        // onNotificationClosed, always removes it, stops playback and gives up audio focus.
        if (mPresentation != null && mPresentation.getDisplay() != presentationDisplay) {
            mPresentation.dismiss();
            if (mSecondDisplayVideoView != null && mSecondDisplayVideoView.isPlaying()) {
				mSecondDisplayVideoView.stopPlayback();
			}
            mSecondDisplayVideoView = null;
            mPresentation = null;
            mService.abandonAudioFocus();
            L.i(TAG, "Presentation removed ");
        }
    }
    
    @Override
    public void setMedia(PlayToItem item, String serverUrl) {        
        // A new item must not inherit the previous item's saved position, so onPrepared will start
        // it rather than seek.
        mLastPosition = -1;
        // Loopback cloud URLs go through the base class's background task, which calls
        // loadMediaContent once a playable URL is found; any other URL is loaded at once.
        if (isCloudContent(item.mUrl)) {
            startLoadMediaUrlTask(item);
        } else {
            loadMediaContent(item);
        }
    }

    @Override
    public double getAndroidVolume(double volume) {
        MediaRouter.RouteInfo route = mPlayToRouteManager.getSelectedRoute();
        if (route != null) {
            int maxVolume = route.getVolumeMax();
            if (maxVolume == 0) {
				maxVolume = DEFAULT_MAX_VOLUME;
			}
            // Scales a route volume to the local music stream range in floating point: with a
            // route maximum of 100 and a local maximum of 15, a route volume of 50 becomes 50 /
            // 100 * 15 = 7.5. A route maximum of 0 is replaced to avoid dividing by zero.
            volume = volume/maxVolume * sLocalMaxVolume;
        }

        return volume;
    }

    @Override
    public double getDeviceVolume(double volume) {
        MediaRouter.RouteInfo route = mPlayToRouteManager.getSelectedRoute();
        if (route != null) {
            int maxVolume = route.getVolumeMax();
            if (maxVolume == 0) {
				maxVolume = DEFAULT_MAX_VOLUME;
			}
            L.i(TAG, maxVolume + ":" + volume + ":" + sLocalMaxVolume);
            // Inverse of getAndroidVolume: with the same maxima, 7.5 * 100 / 15 = 50. The base
            // constructor leaves sLocalMaxVolume above 0, so the divisor is never zero.
            volume = volume * maxVolume / sLocalMaxVolume;
        }

        return volume;
    }

    @Override
    public void loadMediaContent(PlayToItem item) {
        mPlayToItem = item;
        // Non-cloud items have no translated URL, so the original URL is played as is.
        if (mPlayToItem.mTransUrl == null) {
			mPlayToItem.mTransUrl = mPlayToItem.mUrl;
		}

        // The item is still stored, so onRoutePresentationDisplayChanged can load it once a
        // display appears.
        if (mPresentation == null) {
            L.w(TAG, "skip load Media, mPresentation is null");
            return;
        }

        if (!mPresentation.isShowing()) {
            mPresentation.show();
        }

        // Web URLs go in as a parsed Uri; anything else, such as a file path, goes through
        // setVideoPath.
        if (isHttpMediaContent(mPlayToItem.mTransUrl)) {
            mSecondDisplayVideoView.setVideoURI(Uri.parse(mPlayToItem.mTransUrl));
        } else {
            mSecondDisplayVideoView.setVideoPath(mPlayToItem.mTransUrl);
        }
    }
 
    @Override
    public void updateStatusHolder(PlayToService.StatusHolder holder) {
        if (mSecondDisplayVideoView != null && holder != null) {
            // VideoView reports milliseconds, turned into whole seconds by integer division: 12999
            // ms gives 12, and a duration of -1 before preparation gives 0.
            holder.streamPosition = mSecondDisplayVideoView.getCurrentPosition() / 1000;
            holder.streamDuration= mSecondDisplayVideoView.getDuration() / 1000;
            if (mAudioManager != null) {
                holder.volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            } else {
                holder.volume = 0.0;
            }

            if (mSecondDisplayVideoView.isPlaying()) {
				holder.playerState = 30017;
			} else {
				holder.playerState = 30021;
			}
        }
    }

    @Override
    public void increaseVolume() {
        if (mSecondDisplayVideoView != null && mAudioManager != null) {
            // Flags of 0 change the local music stream without showing the system volume UI.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        }
    }

    @Override
    public void decreaseVolume() {
        if (mSecondDisplayVideoView != null && mAudioManager != null) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
        }
    }

    @Override
    public void setVolume(int value) {
        if (mSecondDisplayVideoView != null && mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        }
    }

    @Override
    public void play() {
        if (mSecondDisplayVideoView != null) {
            // Starting also re-shows a dismissed Presentation and requests audio focus through the
            // service.
            mSecondDisplayVideoView.start();
            requestDisplayFocus();
        }
    }
    
    @Override
    public void resume() {
        if (mSecondDisplayVideoView != null) {
            mSecondDisplayVideoView.resume();
        }
    }

    @Override 
    public void pause() {
        if (mSecondDisplayVideoView != null && mSecondDisplayVideoView.isPlaying()) {
            mSecondDisplayVideoView.pause();
            // If the video is prepared again, onPrepared seeks here instead of starting over.
            mLastPosition = mSecondDisplayVideoView.getCurrentPosition();
        }
    }

    @Override
    public void seekTo(double time) {
        if (mSecondDisplayVideoView != null) {
			// Time arrives in seconds and is truncated to milliseconds: 12.5 seeks to 12500.
			mSecondDisplayVideoView.seekTo((int) (time * 1000));
		}
    }


    @Override
    public void onNotificationClosed() {
        removeShowingView(null);
    }    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPausePlayBackBroadcastReceiver != null) {
            mService.unregisterReceiver(mPausePlayBackBroadcastReceiver);
            mPausePlayBackBroadcastReceiver = null;
        }
    }

    @Override
    public boolean playPause() {
        // Returns true only when this call started playback; pausing, or having no Presentation or
        // view, returns false.
        boolean ret = false;
        if (mPresentation != null && mSecondDisplayVideoView != null) {
            if (mSecondDisplayVideoView.isPlaying()) {
			    pause();
            } else {
                play();
                ret = true;
            }
        }
        return ret;
    }

    private void requestDisplayFocus() {
        if (mPresentation != null) {
            // Re-shows a dismissed Presentation before taking audio focus; without a Presentation
            // nothing happens.
            if (!mPresentation.isShowing()) {
                mPresentation.show();
            }
            mService.requestAudioFocus();
        }
    }

    @Override
    public boolean isPlaying() {
        return mSecondDisplayVideoView != null ? mSecondDisplayVideoView.isPlaying()
                : false;
    }

    @Override
    public void onAudioFocusLoss() {
        pause();
        updateNotification(false);
    }

    @Override
    protected void onMediaContentOpened() {
        super.onMediaContentOpened();
        // Runs after the base class updates the notification and queues a status update.
        requestDisplayFocus();   
    }
    
    private class VideoOnPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The Presentation may have been removed while the video was preparing; then only
            // pending handler messages with what 1 are cleared and nothing starts.
            if (mSecondDisplayVideoView == null) {
                mHandler.removeMessages(1);
            } else {
                L.i(TAG, "Video is prepared");
                mSecondDisplayVideoView.requestFocus();
                // A fresh item starts playing; with a saved position the player seeks to it and
                // stays paused until play() is called.
                if (MiraCastControl.this.mLastPosition == -1) {
                    mSecondDisplayVideoView.start();
                } else {
                    mSecondDisplayVideoView.seekTo(mLastPosition);
                }

                onMediaContentOpened();
                // The base loader reports false through this same call when resolving a URL fails.
                mService.OnMediaHasShowOnOtherDisplay(true);
            }
        }
    }
}
