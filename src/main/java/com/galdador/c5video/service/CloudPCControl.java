/*
 * Plays media on a remote PC by sending command-line style strings through a LocalPlayToManager
 * and reading back JSON replies. Each command goes through sendCommandToCloudPC, which runs it on
 * its own thread and blocks the caller for up to 20 seconds. Load, play, pause and stop run on
 * fresh threads. They set mPlayerState to its new value right away, and the worker puts the old
 * value back if the command fails. Seek, volume and position polling go through mHandler, so
 * repeated requests collapse into one. Commands need mLocalPlayToManager, which
 * onInitWithCcdiClient sets only once the CcdiClient is bound.
 */
package com.galdador.c5video.service;

import android.os.Handler;
import android.os.Message;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.LocalPlayToManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the play-to control calls onto remote commands and keeps a local copy of position,
 * duration, volume and player state for the status holder.
 */
public class CloudPCControl extends PlayToDeviceControl {

	private static final String TAG = "CloudPCControl";

	/**
	 * These three values are passed with every execute call and name the remote program and the
	 * minimum version it needs.
	 */
	private static final String sExecutable = "LocalPlayMedia.exe";
	private static final String sAppKey = "LocalPlayMedia";
	private static final String sMinimumVersion = "0";

	private static final int MSG_SEEK_TO = 100;
	private static final int MSG_VOLUME_SET = 101;
	private static final int MSG_STREAMING_POSITION_UPDATE = 102;

	private static final int sMIN_VOLUME_CLOUDPC = 0;
	private static final int sMAX_VOLUME_CLOUDPC = 100;
	private static final int sRANGE_VOLUME_CLOUDPC = sMAX_VOLUME_CLOUDPC - sMIN_VOLUME_CLOUDPC;

	/**
	 * Limit in seconds that sendCommandToCloudPC waits for a reply before returning null.
	 */
	private static final long latchAwaitSecond = 20L;

	/**
	 * Stays -1 until onInitWithCcdiClient reads the stored id.
	 */
	private long mCloudPCId = -1L;
	private LocalPlayToManager mLocalPlayToManager = null;
	private boolean isInitedWithCcdiClient = false;
	private CcdiClient mCcdiClient = null;

	private long mStreamPosition;
	private long mStreamDuration;
	/**
	 * Values used here are 2 for playing, 3 for paused or stopped and 0 once a load has started;
	 * isPlaying tests only for 2.
	 */
	private int mPlayerState;

	/**
	 * Has no Looper argument, so messages run on the thread that built this control, and each one
	 * blocks that thread while its command runs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEEK_TO:
				try {
					// arg1 holds the position that seekTo truncated to int.
					int seekToPosition = msg.arg1;
					String command = "--command seek --position " + seekToPosition;
					JSONObject result = sendCommandToCloudPC(command);
					if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
						Log.d(TAG, "seekTo " + seekToPosition + " successful");
						mStreamPosition = seekToPosition;
					}
				} catch (AcerCloudException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case MSG_VOLUME_SET:
				try {
					// The CloudPC value is recomputed when the message is handled, so only the
					// latest setVolume value is sent.
					mVolumeForCloudPC = convertAndroidUnitVolumeToCloudPCVolumeUnit();
					String command = "--command setStreamVolume --volume " + mVolumeForCloudPC;
					JSONObject result = sendCommandToCloudPC(command);
					if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
						Log.d(TAG, "setVolume to " + mVolumeForCloudPC + " successful");
					}
				} catch (AcerCloudException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case MSG_STREAMING_POSITION_UPDATE:
				try {
					// Polls only while playing and once load has read a positive duration.
					if (isPlaying() && mStreamDuration > 0) {// no duration, no need to UpdateStreamPosition
						String command = "--command getStreamPosition";
						JSONObject result = sendCommandToCloudPC(command);
						if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
							Log.d(TAG, "getStreamPosition successful");
							mStreamPosition = result.getInt("Position");
							// A position at or past the duration counts as the end: playback stops
							// and the service moves to the next item.
							if (mStreamPosition >= mStreamDuration) {
								stopPlay();
								mService.playNext();
							}
						}
					}
				} catch (AcerCloudException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private int mVolumeForCloudPC = 50;
	/**
	 * Starts at half the local maximum, matching the CloudPC default of 50 that load sends.
	 */
	private int mVolumeByAndroidUnit = sLocalMaxVolume / 2;

	public CloudPCControl(PlayToService service, PlayToRouteManager prManager, Handler volumeHandler) {
		super(service, prManager, volumeHandler);
		mCcdiClient = service.getCcdiClient();
		// If the client is not bound yet, the manager stays null and setMedia tries again.
		onInitWithCcdiClient();
	}

	@Override
	public int getDeviceType() {
		return 3;
	}

	/**
	 * Set media content and start loading it.
	 *
	 * @param item
	 *            PlayToItem
	 */
	@Override
	public void setMedia(PlayToItem item, String deviceHostAndUdn) {
		mPlayToItem = item;

		if (item.mObjectID == null) {
			showError(0, "setMedia");
			return;
		}

		// Tries again in case the client was not bound when the constructor ran.
		onInitWithCcdiClient();

		loadMediaContent(mPlayToItem);
	}

	@Override
	public void loadMediaContent(PlayToItem item) {
		if (mLocalPlayToManager == null) {
			showError(0, "loadMediaContent#mLocalPlayToManager null");
			return;
		} else if (item.mObjectID == null) {
			showError(0, "loadMediaContent#mObjectID null");
			return;
		}

		L.i(TAG, "loadMediaContent:" + item.mObjectID);

		mPlayToItem = item;

		final String objectId = item.mObjectID;
		// Runs load, getStreamDuration and setStreamVolume in that order. play is called only if
		// no step returned a null result.
		new Thread() {
			@Override
			public void run() {
				super.run();
				boolean isError = false;
				try {
					String command = "--command load --type Video --objectId " + objectId;
					JSONObject result = sendCommandToCloudPC(command);
					if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
						Log.d(TAG, "loadMediaContent#load successful");
					} else {
						isError = true;
					}

					command = "--command getStreamDuration";
					result = sendCommandToCloudPC(command);
					if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
						mStreamDuration = result.getInt("Duration");
						Log.d(TAG, "loadMediaContent#getStreamDuration successful");
					} else {
						isError = true;
					}

					command = "--command setStreamVolume --volume " + mVolumeForCloudPC;
					result = sendCommandToCloudPC(command);
					if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
						Log.d(TAG, "setVolume to " + mVolumeForCloudPC + " successful");
					} else {
						isError = true;
					}
				} catch (AcerCloudException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!isError) {
					play();
				}
			}
		}.start();
		// This runs as soon as the thread starts, without waiting for its commands to finish.
		mService.OnMediaHasShowOnOtherDisplay(true);
		mPlayerState = 0;
	}

	/**
	 * Returns the parsed reply only when the command fully succeeds; in every other case it
	 * returns null.
	 */
	private JSONObject sendCommandToCloudPC(String command) throws AcerCloudException {
		// A one-element array lets the worker thread pass its result back to this method.
		final JSONObject[] result = new JSONObject[1];
		final String finalCommand = command;
		try {
			final CountDownLatch latch = new CountDownLatch(1);
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						CcdiClient.HttpBaseResponse response = mLocalPlayToManager.execute(mCloudPCId, sAppKey,
								sMinimumVersion, finalCommand, sExecutable);
						if (response != null) {
							Log.d(TAG,
									finalCommand + " responseCode: " + response.httpResponseCode + ", response: "
											+ response.httpResponse);
							// Success needs HTTP 200, a non-empty body that parses as JSON, and
							// ErrorCode 0. Anything else falls through and sets null.
							if (response.httpResponseCode == 200
									&& !TextUtils.isEmpty(response.httpResponse)) {
								JSONObject responseObj = new JSONObject(response.httpResponse);
								if (responseObj.has("ErrorCode") && responseObj.getInt("ErrorCode") == 0) {
									result[0] = responseObj;
									latch.countDown();
									return;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (AcerCloudException e) {
						e.printStackTrace();
					}
					result[0] = null;
					latch.countDown();
				}
			}.start();
			// The boolean from await is ignored. On a timeout this returns whatever result[0]
			// holds at that moment, which is normally null.
			latch.await(latchAwaitSecond, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// An interrupt is only logged, and the method returns the current result.
			e.printStackTrace();
		}
		return result[0];
	}

	@Override
	public double getDeviceVolume(double localVolume) {
		// Same scale as convertAndroidUnitVolumeToCloudPCVolumeUnit: 7 of 15 gives 46.
		return (int) (localVolume / sLocalMaxVolume * sRANGE_VOLUME_CLOUDPC) + sMIN_VOLUME_CLOUDPC;
	}

	@Override
	public void onAudioFocusLoss() {
	}

	@Override
	public double getAndroidVolume(double cloudPCVolume) {
		// Inverse of getDeviceVolume, rounded to the nearest step: a CloudPC volume of 50 maps to
		// half of sLocalMaxVolume.
		return Math.round(((cloudPCVolume - sMIN_VOLUME_CLOUDPC) / sRANGE_VOLUME_CLOUDPC) * sLocalMaxVolume);
	}

	@Override
	public void updateStatusHolder(PlayToService.StatusHolder statusHolder) {
		// Each status request while playing queues a position poll. The holder gets the position
		// from the previous poll, because the new poll finishes later on the handler.
		if (isPlaying()) {
			statusHolder.playerState = 30017;
			UpdateStreamPosition();
		} else {
			statusHolder.playerState = 30021;
		}
		statusHolder.streamDuration = mStreamDuration;
		statusHolder.streamPosition = mStreamPosition;
		statusHolder.volume = mVolumeForCloudPC;
	}

	@Override
	public void increaseVolume() {
		// Ignores the step while a volume message is still queued and never goes past
		// sLocalMaxVolume.
		if (!mHandler.hasMessages(MSG_VOLUME_SET) && mVolumeByAndroidUnit + 1 <= sLocalMaxVolume) {
			setVolume(mVolumeByAndroidUnit + 1);
		}
	}

	@Override
	public void decreaseVolume() {
		if (!mHandler.hasMessages(MSG_VOLUME_SET) && mVolumeByAndroidUnit - 1 >= 0) {
			setVolume(mVolumeByAndroidUnit - 1);
		}
	}

	private int convertAndroidUnitVolumeToCloudPCVolumeUnit() {
		// Scales by sMAX only, which matches getDeviceVolume because the minimum is 0. A value at
		// half the local maximum gives 50.
		return (int) (((double) mVolumeByAndroidUnit / sLocalMaxVolume) * sMAX_VOLUME_CLOUDPC);
	}

	private void adjustVolumeValue() {
		// Any value out of range on either scale clamps both fields to the same end.
		if (mVolumeForCloudPC > sMAX_VOLUME_CLOUDPC || mVolumeByAndroidUnit > sLocalMaxVolume) {
			mVolumeForCloudPC = sMAX_VOLUME_CLOUDPC;
			mVolumeByAndroidUnit = sLocalMaxVolume;

		} else if (mVolumeForCloudPC < sMIN_VOLUME_CLOUDPC || mVolumeByAndroidUnit < 0) {
			mVolumeForCloudPC = sMIN_VOLUME_CLOUDPC;
			mVolumeByAndroidUnit = 0;

		}
	}

	@Override
	public void setVolume(int volumeByAndroidUnit) {
		if (mLocalPlayToManager == null) {
			showError(0, "setVolume#mLocalPlayToManager null");
			return;
		}

		mVolumeByAndroidUnit = volumeByAndroidUnit;
		adjustVolumeValue();
		// The old message is removed before the new one is sent, so at most one volume message is
		// queued.
		mHandler.removeMessages(MSG_VOLUME_SET);
		mHandler.sendEmptyMessage(MSG_VOLUME_SET);
	}

	/**
	 * Play.
	 */
	@Override
	public void play() {
		if (mLocalPlayToManager == null) {
			showError(0, "play#mLocalPlayToManager null");
			return;
		}

		// Saved so the worker can put this state back if every attempt fails.
		final int lastPlayState = mPlayerState;
		new Thread() {
			@Override
			public void run() {
				super.run();
				String command = "--command play";
				try {
					int retryCounter = 0;
					// Tries up to three times. Each try can take up to the 20-second timeout.
					while (retryCounter < 3) {
						JSONObject result = sendCommandToCloudPC(command);
						if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
							Log.d(TAG, "play successful");
							onMediaContentOpened();
							return;
						}
						retryCounter++;
					}
				} catch (AcerCloudException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// fail
				mPlayerState = lastPlayState;
			}
		}.start();
		// Marks the state as playing at once; the worker puts the old state back if play fails.
		mPlayerState = 2;
	}

	@Override
	public void resume() {
		play();
	}

	/**
	 * Pause.
	 */
	@Override
	public void pause() {
		if (mLocalPlayToManager == null) {
			showError(0, "pause#mLocalPlayToManager null");
			return;
		}

		final int lastPlayState = mPlayerState;
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String command = "--command pause";
					JSONObject result = sendCommandToCloudPC(command);
					if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
						Log.d(TAG, "pause successful");
						return;
					}
				} catch (AcerCloudException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// fail
				mPlayerState = lastPlayState;
			}
		}.start();
		// Marks the state as paused at once, before the command has run.
		mPlayerState = 3;
	}

	@Override
	public void onRouteUnselected(MediaRouter.RouteInfo route) {
		super.onRouteUnselected(route);
		// Stops remote playback whenever this route is deselected.
		stopPlay();
	}

	/**
	 * Stop.
	 */
	public void stopPlay() {
		if (mLocalPlayToManager == null) {
			Log.d(TAG, "stop#mLocalPlayToManager null");
			return;
		}

		final int lastPlayState = mPlayerState;
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String command = "--command stop";
					JSONObject result = sendCommandToCloudPC(command);
					if (result != null && result.has("ErrorCode") && result.getInt("ErrorCode") == 0) {
						Log.d(TAG, "stop successful");
						return;
					}
				} catch (AcerCloudException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// fail
				mPlayerState = lastPlayState;
			}
		}.start();
		// The position and state are reset locally without waiting for the stop command to finish.
		mStreamPosition = 0;
		mPlayerState = 3;
	}

	@Override
	public void seekTo(double msec) {
		if (mLocalPlayToManager == null) {
			showError(0, "seekTo#mLocalPlayToManager null");
			return;
		}
		// Marks the state as playing before the seek is sent. Only the newest queued seek is kept.
		mPlayerState = 2;
		Message msg = mHandler.obtainMessage(MSG_SEEK_TO, (int) msec, 0, null);
		mHandler.removeMessages(MSG_SEEK_TO);
		mHandler.sendMessage(msg);
	}

	@Override
	public void onNotificationClosed() {
		Log.d(TAG, "onNotificationClosed");
		// Clears the item and stops playback before switching back to the default route.
		mPlayToItem = null;
		stopPlay();
		mPlayToRouteManager.selectDefaultRoute();
	}

	@Override
	public boolean playPause() {
		boolean isPlaying;
		// A state of 2 means playing, so this pauses. Any other state, including 0 after load,
		// resumes by calling play again.
		if (mPlayerState == 2) {
			pause();
			isPlaying = false;
		} else {
			resume();
			isPlaying = true;
		}
		return isPlaying;
	}

	@Override
	public boolean isPlaying() {
		return mPlayerState == 2;
	}

	private void onInitWithCcdiClient() {
		// Runs its body only once, and only after the client is bound. Until then, later calls try
		// again.
		if (!isInitedWithCcdiClient && mCcdiClient != null) {
			if (mCcdiClient.isBound()) {
				try {
					// If this throws, the manager stays null but the flag is still set, so later
					// calls do not try again.
					mLocalPlayToManager = mCcdiClient.getLocalPlayToManager();
				} catch (AcerCloudIllegalStateException e) {
					e.printStackTrace();
				}
				// Reads the PC id from global shared preferences, with -1 as the default.
				mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mService, "cloud_pc_device_id", -1L);
				isInitedWithCcdiClient = true;
			}
		}
	}

	private void UpdateStreamPosition() {
		// The old poll is removed before the new one is sent, so rapid status requests queue at
		// most one poll.
		mHandler.removeMessages(MSG_STREAMING_POSITION_UPDATE);
		mHandler.sendEmptyMessage(MSG_STREAMING_POSITION_UPDATE);
	}

	private void showError(int error, String where) {
		// Tells the service the media is no longer on the other display, then logs where the error
		// happened.
		mService.OnMediaHasShowOnOtherDisplay(false);
		Log.w(TAG, "Error code = " + error + ", command:" + where);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the remote only when the local state says it is playing.
		if (isPlaying()) {
			stopPlay();
		}
	}
}
