/*
 * Full-screen video player activity that builds a VideoPlayerControl from the launching intent and
 * forwards lifecycle, touch, key, route and play-to service calls to it. initVideoControl runs in
 * onCreate and picks one of three VideoPlayerControl constructors. The choice depends on where the
 * video came from: a content or file URI resolved through MediaStore, a media database selection,
 * or a position in a prepared duration list. Each variant finishes the activity on completion when
 * no next video plays. The control's handler is shared with the PSN receiver, the IoacUtility and
 * the IOAC wake-up check. The SDK is initialised in onStart and deinitialised in onStop.
 */
package com.galdador.c5video.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5video.R;
import com.galdador.c5video.receiver.MediaButtonIntentReceiver;
import com.galdador.c5video.service.PlayToService;
import com.galdador.c5video.utility.VideoUtils;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.ioac.IoacUtility;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoPlayer extends PlayToBaseFragActivity {
	private static final String TAG = "VideoPlayer";
	private static final String DATE_TAKEN_FORMAT = "yyyyMMdd HH:mm:ss";

	private VideoPlayerControl mControl;
	private Handler mHandler;
	private PSNStatusReceiver mPSNReceiver;
	private AudioManager mAudioManager;
	private ComponentName mRemoteControlResponder;

	/**
	 * Loaded from global shared preferences in onCreate and reset to -1 in onDestroy; -1 is also
	 * the default when none is stored.
	 */
	private long mCloudPCId = -1l;
	private IoacUtility mIoacUtility;

	/**
	 * Counter used by checkNetworkAndIOAC only while mUseFakeIoac is true.
	 */
	private int mFakeIoac = 0;
	private boolean mUseFakeIoac = false;
	private boolean mFinishOnCompletion;

	private CcdiClient mCcdiClient;
	private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {

		@Override
		public void onResult(int resCode) {
		}
	};

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The tablet layout is swapped back in and the upper UI is re-bound because a
		// configuration change re-inflates those views.
		initVideoUpperControl();
		setupIndicatorBar();
		if (mControl != null) {
			mControl.initUpperUiComponent(findViewById(R.id.video_root));
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
	    if (mControl != null) {
	        mControl.onSaveInstanceState(outState);
	    }
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			hideActionBar();
		}
		setContentView(R.layout.video_player);

		if (VideoUtils.hasSystemLayoutStableFlag()) {
			// Lays the content out as if the navigation and status bars were hidden, so the video
			// can fill the screen without relayout when they hide.
			findViewById(R.id.video_root).setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		Intent intent = getIntent();
		// Must run before the IoacUtility is built below, which takes mControl's handler.
		initVideoControl(intent);
		setupIndicatorBar();

		// Defaults to true, so the player closes after the video ends unless the caller opts out.
		mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
		Window win = getWindow();

		WindowManager.LayoutParams winParams = win.getAttributes();
		// Turns the hardware button backlight off during playback.
		winParams.buttonBrightness = 0;
		win.setAttributes(winParams);

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Media button events are routed to this receiver; registration is tied to onResume and
		// onPause.
		mRemoteControlResponder = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}

		mCloudPCId = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", -1L);
		mCcdiClient = getCcdiClient();

		setSDKInitListener(mSDKIniListener);

		mIoacUtility = new IoacUtility(this, mCcdiClient, mControl.getHandler());
		mControl.onCreate(icicle);
	}

	@SuppressLint("NewApi")
	private void hideActionBar() {
		ActionBar bar = getSupportActionBar();
		if (bar != null && bar.isShowing()) {
			bar.hide();
		}
	}

	public boolean checkNetworkAndIOAC(int command, int iocFlag, Object lockObject) {
		// With mUseFakeIoac on, the first call raises the counter to 1, shows the wake-up dialog,
		// posts message 6001 with the same arguments after 3000 ms and returns false. The next
		// call raises it to 2 and falls to the real check. With the flag off, the counter stays 0
		// and every call goes straight to the real check.
		boolean wakeup = false;
		if (mUseFakeIoac)
			mFakeIoac++;
		if (mFakeIoac == 1) {
			mIoacUtility.showWakeupDialog();
			mHandler.sendMessageDelayed(mHandler.obtainMessage(6001, command, iocFlag,
					lockObject), 3000L);
		} else {
			mFakeIoac = 0;
			wakeup = mIoacUtility.checkNetworkIoac(iocFlag, command, lockObject);
		}
		return wakeup;
	}

	public IoacUtility getIoacUtility() {
		return mIoacUtility;
	}

	public Long getCloudPCId() {
		return mCloudPCId;
	}

	private void initVideoUpperControl() {
		if (Sys.isTablet(this)) {
			FragComponent.switchLayout(R.id.video_timeline_progress_controller, R.layout.player_control_tablet, this);
		}
	}

	private void initVideoControl(Intent intent) {
		int selectedItem = 0;
		// from starts at 3 and is changed only for play-to service intents (1) or in-app launches
		// (2 from photo, 0 otherwise). source 0 means the video must be resolved from the intent's
		// data URI.
		int from = 3;
		int source = 0;
		View rootView = findViewById(R.id.video_root);
		initVideoUpperControl();
		Bundle b = intent.getExtras();
		if (b == null) {
			source = 0;
		} else if (b.getBoolean("com.galdador.c5video.service.intent")) { // play to device
			from = 1;
			// A play-to service launch defaults to source 8 when the extra is missing.
			source = intent.getIntExtra("com.galdador.c5video.service.intent.PLAYTOSERVICE_EXTRA_SOURCE",
					8);
		} else { // open from inside
			source = b.getInt("com.galdador.c5video.extra.PLAYER_SOURCE", 0);
			if (b.getBoolean("com.galdador.c5video.extra.FROM_INSIDE_APP", false)) {
				if (b.getBoolean("com.galdador.c5video.extra.FROM_PHOTO", false)) {
					from = 2;
				} else {
					from = 0;
				}
			}
		}
		if (source == 0) {
			String[] projection = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN };

			Uri uri = intent.getData();
			String path = uri.toString();
			Log.d(TAG, "mIntent.getData() uri = " + uri);
			Cursor cursor = null;
			// http and rtsp URIs are not queried, so they leave cursor null and fall to the
			// absolute-path branch with source 2.
			if (!path.startsWith("http") && !path.startsWith("rtsp")) {
				if (path.startsWith("content://")) {
					// A content URI under the external video table counts as source 1; any other
					// content provider counts as source 2.
					if (path.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
						source = 1;
					} else {
						source = 2;
					}
					try {
						cursor = managedQuery(uri, projection, null, null, null);
					} catch (Exception e) {
						Log.e(TAG, "Can not query the content uri " + uri);
					}
				} else {
					source = 1;
					path = uri.getPath();
					// Paths are matched against the stored DATA column, which is kept under /mnt;
					// for example /sdcard/a.mp4 is looked up as /mnt/sdcard/a.mp4.
					if (path.startsWith("/sdcard/")) {
						path = "/mnt" + path;
					}
					String SQLWhere = MediaStore.Video.Media.DATA + " = ?";
					try {
						cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
								SQLWhere, new String[] { path }, null);
					} catch (Exception e) {
						Log.e(TAG, "Can not query the content database " + SQLWhere);
					}
				}
			}

			boolean isParsedFromCursor = false;
			if (cursor != null && cursor.moveToFirst()) {
				try {
					DlnaVideo v = new DlnaVideo();
					String title = cursor
							.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
					v.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
					// DISPLAY_NAME fills in when TITLE is null, and the format is guessed from it
					// further down.
					if (v.getTitle() == null) {
						v.setTitle(title);
					}
					v.setFileSize(Long.parseLong(cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))));
					v.setAlbum(cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
					v.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
					if (v.getUrl() == null) { // set by uri path
						source = 2;
						v.setUrl(path);
					}

					// DURATION is stored in milliseconds and the playlist keeps whole seconds, so
					// 90500 becomes 90.
					v.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)) / 1000);
					SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TAKEN_FORMAT, Locale.US);
					long date_taken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
					// A zero or negative DATE_TAKEN leaves the date unset instead of formatting
					// the epoch.
					if (date_taken > 0)
						v.setDateTaken(dateFormat.format(new Date(date_taken)));

					String fm = VideoUtils.getFormatByName(title);
					if (fm != null) {
						v.setFormat(fm);
					}
					// The single-item playlist is written before the control is built so the
					// control can read it.
					VideoUtils.createVideoPlaylist(this, 1, new DlnaVideo[] { v });
					mControl = new VideoPlayerControl(rootView, this, selectedItem, new long[] { v.getDuration() },
							source, from) {
						@Override
						public void onCompletion(boolean manual) {
							if (VideoPlayer.this.mFinishOnCompletion) {
								// A manual completion always finishes; otherwise the activity
								// finishes only when no next video could be started.
								if (manual || !VideoPlayer.this.mControl.playNextVideo()) {
									VideoPlayer.this.finish();
								}
							}
						}
					};
					isParsedFromCursor = true;
				} catch (Exception e) {
					Log.e(TAG, "Can not get the content from cursor " + e.getMessage());
					e.printStackTrace();
				}

			}
			if (isParsedFromCursor == false) {
				Log.d(TAG,
						"isParsedFromCursor == false ,can not get the video data from cursor.Try to use the absolute to play video.");
				// The fallback always plays by URL, using the last path segment as title and
				// optional object and database ids from the extras.
				source = 2;
				DlnaVideo v = new DlnaVideo();
				v.setTitle(uri.getLastPathSegment());
				v.setUrl(path);
				if (b != null) {
					v.setObjectId(b.getString("com.galdador.c5video.extra.OBJ_ID", null));
					v.setDbId(b.getLong("com.galdador.c5video.extra.ID", -1));
				}
				String fm = VideoUtils.getFormatByName(path);
				if (fm != null) {
					v.setFormat(fm);
				}
				VideoUtils.createVideoPlaylist(this, 1, new DlnaVideo[] { v });
				mControl = new VideoPlayerControl(rootView, this, selectedItem, new long[] { v.getDuration() }, source,
						from) {
					@Override
					public void onCompletion(boolean manual) {
						if (VideoPlayer.this.mFinishOnCompletion) {
							if (manual || !VideoPlayer.this.mControl.playNextVideo()) {
								VideoPlayer.this.finish();
							}
						}
					}
				};
			}
			if (cursor != null) {
				// The cursor may come from managedQuery, so it is released from activity
				// management before being closed.
				stopManagingCursor(cursor);
				cursor.close();
			}
		} else if (source == 4) {
			boolean selectMode = b.getBoolean("com.galdador.android.clearfi.extra.SELECT_MODE");
			long sourceItems[] = b.getLongArray("com.galdador.android.clearfi.extra.MEDIA_DB_IDS");
			int srcTable = b.getInt("com.galdador.android.clearfi.extra.DB_TBL_ID", 0);
			String serverId = b.getString("com.galdador.android.clearfi.extra.DMS_UUID");
			boolean selectFirst = b.getBoolean("com.galdador.c5video.extra.CREATE_PLAYLIST",
					true);
			long selected = 0;
			// In select mode the first of the passed ids is played; otherwise the item position
			// and id extras choose it.
			if (selectMode && sourceItems != null) {
				selected = sourceItems[0];
			} else {
				selectedItem = b.getInt("com.galdador.android.clearfi.extra.ITEM_POS");
				selected = b.getLong("com.galdador.android.clearfi.extra.ITEM_DB_ID");
			}
			mControl = new VideoPlayerControl(rootView, this, selected, selectedItem, selectMode, sourceItems, srcTable,
					serverId, source, selectFirst, from) {
				@Override
				public void onCompletion(boolean manual) {
					if (VideoPlayer.this.mFinishOnCompletion) {
						if (manual || !VideoPlayer.this.mControl.playNextVideo()) {
							VideoPlayer.this.finish();
						}
					}
				}
			};
		} else {
			selectedItem = b.getInt("com.galdador.c5video.extra.PLAYER_SELECTED_POSITION", 0);
			long[] info = b.getLongArray("com.galdador.c5video.extra.PLAYER_DURATION_LIST");
			mControl = new VideoPlayerControl(rootView, this, selectedItem, info, source, from) {
				@Override
				public void onCompletion(boolean manual) {
					if (VideoPlayer.this.mFinishOnCompletion) {
						if (manual || !VideoPlayer.this.mControl.playNextVideo()) {
							VideoPlayer.this.finish();
						}
					}
				}
			};
		}
		mHandler = mControl.getHandler();
		// Returning true consumes touches on the two control bars, so taps there do not reach the
		// activity's onTouchEvent, which hands events to mControl.
		View.OnTouchListener doNothing = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		RelativeLayout timelineController = (RelativeLayout) findViewById(R.id.video_timeline_progress_controller);
		timelineController.setOnTouchListener(doNothing);
		RelativeLayout buttonController = (RelativeLayout) findViewById(R.id.video_button_controller);
		buttonController.setOnTouchListener(doNothing);
	}

	@Override
	public void onStart() {
		super.onStart();
		mControl.onStart();
		// The null check keeps the receiver from being registered twice; onStop unregisters it and
		// clears the field.
		if (mPSNReceiver == null) {
			mPSNReceiver = new PSNStatusReceiver();
			mPSNReceiver.setHandler(mHandler);
			registerReceiver(mPSNReceiver, mPSNReceiver.getIntentFilter());
		}

		initSDK();
	}

	@Override
	public void onStop() {
		mControl.onStop();
		if (mPSNReceiver != null) {
			unregisterReceiver(mPSNReceiver);
			mPSNReceiver = null;
		}

		try {
			// Undoes initSDK from onStart; a state error here is only printed so the rest of the
			// stop still runs.
			mCcdiClient.deInitSDK();
		} catch (AcerCloudIllegalStateException e1) {
			e1.printStackTrace();
		}

		super.onStop();
	}

	public void onPause() {
		super.onPause();
		mControl.onPause();
		mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
	}

	public void onResume() {
		super.onResume();
		mControl.onResume();
		mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
	}

	public void onDestroy() {
		super.onDestroy();
		mCloudPCId = -1l;
		mControl.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return (mControl.onTouchEvent(event));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown() keyCode = " + keyCode);
		// Volume and menu keys are reported as handled; every other key goes to the default
		// handling.
		boolean retval = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (this.mControl != null) {
				mControl.handleVolumeKey(keyCode);
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			mControl.clickMenuButton();
			break;
		default:
			retval = super.onKeyDown(keyCode, event);
			break;
		}
		return retval;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return (super.onKeyUp(keyCode, event));
	}

	@Override
	public void onSelectedRouteId(String routeId) {
		if (mControl != null)
			mControl.onSelectedRouteId(routeId);
	}

	@Override
	public void changeMediaCallbackMode(int mode) {
		if (mControl != null)
			mControl.changeMediaCallbackMode(mode);
	}

	@Override
	public String getBgpServiceAction() {
		return PlayToService.class.getName();
	}

	@Override
	public ServiceConnection getBgpServiceConnection() {
		return mControl == null ? null : mControl.getServiceConnection();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// After watching in an external player the video cache is restored, then playback moves to the next video.
		case VideoPlayerControl.WATCH_VIDEO_IN_EXTERNAL:
			VideoUtils.restoreVideoCacheFromTempDir(this);
			if( mControl != null ) {
				mControl.playNextVideo();
			}
			break;
		default:
			break;
		}
	}
}
