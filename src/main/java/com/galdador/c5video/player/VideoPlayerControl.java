/*
 * Drives a video player screen that plays the current playlist item locally in a VideoView or
 * sends it to a remote renderer through a bound IPlayToService, and switches between the two when
 * the service reports a route. The hosting VideoPlayer forwards its lifecycle here (onCreate,
 * onStart, onResume, onPause, onSaveInstanceState, onStop, onDestroy) and binds the service with
 * the connection from getServiceConnection, whose callback registers status and route listeners.
 * The playlist is kept by VideoUtils under list id 1, and mCurrentIndex, mTotalItemCount and
 * mCurrentItem track the position in it across next, prev, openPlayer and play-to. Status
 * callbacks, route loads, volume broadcasts and timers are posted to mHandler, which refreshes the
 * progress bar, fades the controller out, updates volume and handles delete results.
 */
package com.galdador.c5video.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galdador.aop.debug.L;
import com.galdador.c5video.R;
import com.galdador.c5video.comm.DataManager;
import com.galdador.c5video.service.BasePlayToItem;
import com.galdador.c5video.service.IMediaRouteCallback;
import com.galdador.c5video.service.IPlayToService;
import com.galdador.c5video.service.IPlayToStatusCallback;
import com.galdador.c5video.service.PlayToItem;
import com.galdador.c5video.utility.DeleteHandler;
import com.galdador.c5video.utility.MediaStoreAccess;
import com.galdador.c5video.utility.RepeatingImageButton;
import com.galdador.c5video.utility.VideoDefine;
import com.galdador.c5video.utility.VideoUtils;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;
import com.galdador.cloudmediacorelib.utility.StreamVolMgr;
import com.galdador.cloudmediacorelib.utility.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// ------------------------------------------------------------------------
public class VideoPlayerControl implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	// ------------------------------------------------------------------------
	private static final String TAG = "VideoPlayerControl";
	// ------------------------------------------------------------------------
	private static final int CONTROLLER_SHOW_TIME = 5000;
	/**
	 * Step in milliseconds for each applied local fast-forward or rewind; seeking clamps the
	 * result to the range from 0 to the duration.
	 */
	private static final int FFD_RWD_UNIT = 5000;
	/**
	 * Repeat interval for the prev/next buttons, but seeking drops events within 500 ms of the
	 * last applied one, so repeats at 0, 260 and 520 ms apply only the first and third.
	 */
	private static final long REPEAT_INTERVAL = 260L;
	public static final int FROM_VIDEO_LIST = 0;
	public static final int FROM_NOTIFICATION = 1;
	public static final int FROM_PHOTO = 2;
	public static final int FROM_OUTSIDE_AP = 3;
	private static final int MSG_FADE_OUT = 1;
	private static final int MSG_SHOW_PROGRESS = 2;
	private static final int MSG_VOLUME_CHANGE = 3;
	private static final int MSG_QUERY_ACER_MEDIA_SERVER_CONTENT_URL = 5;
	public static final int MSG_PLAY_TO_SERVICE_CONNECTED = 6;
	private static final String ACTION_PAUSE_PLAYBACK = "com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK";

	private static final int VOLUME_PROGRESS_UNIT = 1;
	/**
	 * Scale of the progress bar: a position of 30 s in a 120 s video shows as 250. The same factor
	 * of 1000 also converts between seconds and milliseconds in the play-to paths.
	 */
	private static final int PROGRESS_MAX_VALUE = 1000;
	private static final long PROGRESS_MAX_VALUE_L = 1000L;

	private static final String BT_HEADSET_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
	private static final String BT_HEADSET_EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
	private static final int BT_STATE_DISCONNECTED = 0;
	public static final String EXTRA_LAST_PLAYING_PROGRESS_POS = "com.galdador.c5video.EXTRA_LAST_PLAYING_PROGRESS_POS";
	public static final String EXTRA_LAST_PLAYING_INDEX = "com.galdador.c5video.EXTRA_LAST_PLAYING_INDEX";
	public static final int AV_DMC_ACTION_NONE = 0;
	public static final int AV_DMC_ACTION_PLAY = 1;
	public static final int PLAYTO_STATE_INITIAL = 0;
	public static final int PLAYTO_STATE_PLAY = 1;
	public static final int PLAYTO_STATE_PAUSE = 2;
	public static final int PLAYTO_STATE_STOP = 3;
	protected static final int WATCH_VIDEO_IN_EXTERNAL = 123;

	/**
	 * Alpha out of 255 for the downloaded artwork shown during play-to, so it is drawn slightly
	 * dimmed; the default logo uses 255 and is fully opaque.
	 */
	private static final int TRANSPARENT_DMC_THUMB = 192;
	private static final int TRANSPARENT_DEFAULT_LOGO = 255;

	private QuestionDialog mConfirmDeleteDialog;
	private QuickActionPopupWindow mActionWindow = null;
	private IPlayToService mPlayToService = null;
	private IPlayToStatusCallback mPlayToStatusCallback;
	private IMediaRouteCallback mMediaRouteCallback;
	private ServiceConnection mServiceConnection;
	private FetchVideoTask mFetchVideoTask;
	/**
	 * Local position saved by onPause for onResume to seek back to; -1 means none, and openPlayer
	 * resets it so a new video never jumps to the old one's position.
	 */
	private int mPositionWhenPaused = -1;
	private boolean mShowing = false;
	private int mDmpMaxVolume = 0;
	private boolean mMute = false;
	private int mCurDmpVolume = 0;
	private int mCurPlaytoVolume = 0;
	/**
	 * Item now loaded locally or sent to the renderer; it is re-read from the playlist by
	 * openPlayer, next, prev and loadMedia and can be null when the index has no item.
	 */
	private DlnaVideo mCurrentItem = null;
	private int mCurrentIndex = 0;
	private int mTotalItemCount = 0;
	private boolean mIsSelectMode = false;
	private boolean mIsErrorVideo = false;
	private boolean mIsPhone = false;
	private ImageDownloader mImageDownloader = null;
	private DLNAContextMenuAct mDLNAContextMenuAct = null;
	/**
	 * Wall-clock time of the last applied seek step, used by seeking to throttle repeats to one
	 * per 500 ms.
	 */
	private long mLastRepeatEventTime = 0L;
	private boolean mPlayToMode = false;
	/**
	 * True once the user pauses local playback through doPauseResume; onPrepared then does not
	 * auto-start, and the delete cancel listener does not resume.
	 */
	private boolean mUserPause = false;
	/**
	 * Position restored from the saved bundle; onPrepared seeks to it once and sets it back to -1,
	 * and a remote route clears it.
	 */
	private int mLastPlayPosition = -1;
	private String mDmrUuid;
	private int mPlayToState;
	private ImageDLCallback mCallback;
	private String mDmsUuid;
	/**
	 * Last shown position in whole seconds, written by refreshPosition and used as the base for
	 * remote seek steps.
	 */
	private long mPlayToPositionInSecond;
	private ImageView mDmcThumb;
	private ImageButton mPlayToBtn;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private ImageButton mPauseBtn;
	private RepeatingImageButton mPrevBtn;
	private RepeatingImageButton mNextBtn;
	private ProgressBar mProgressBar;
	private View mBackBtn;
	private ProgressBar mVolumeBar;
	private ImageButton mShareBtn;
	private ImageButton mDeleteBtn;
	private ImageButton mSaveBtn;
	private ImageButton mMenuBtn;
	private int mSource;
	private final VideoPlayer mActivity;
	private final VideoView mVideoView;
	private final View mController;
	private final View mProgressView;
	private Dialog mProgressDialog;
	private DeleteHandler mDeleteHandler;
	/**
	 * Set by openPlayer when an HTTP item is skipped, so that next() finishes the activity if no
	 * item is left to try.
	 */
	private boolean mErrorThusFinishVideoPlayer;

	/**
	 * Posted by onPrepared with a 500 ms delay; onPause and onError drop it with
	 * removeCallbacksAndMessages, so the indicator can stay visible after those.
	 */
	Runnable mDelayLoadingHider = new Runnable() {
		public void run() {
			mProgressView.setVisibility(View.GONE);
			setPauseButtonImage();
		}
	};

	/**
	 * Returns true so the controller consumes every touch and taps on it never reach the views
	 * behind.
	 */
	private View.OnTouchListener mControlTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			onTouchEvent(event);
			return true;
		}
	};

	// -----------------------------------------------------------------------
	private View.OnClickListener mMenuBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every button press restarts the fade-out timer so the controller stays visible while
			// the user is working with it.
			resetFadeOutTime();
			switch (v.getId()) {
			case R.id.video_title_back_btn:
				onCompletion(true);
				break;
			case R.id.share_btn:
				shareTo();
				break;
			case R.id.delete_btn:
				showDeletePopupMenu(v);
				break;
			case R.id.save_btn:
				save();
				break;
			case R.id.menu_btn: {
				// The menu button toggles: a second press closes an open popup instead of opening
				// another.
				if (mActionWindow == null || !mActionWindow.isShowing()) {
					showMenuPopupWindow();
				} else {
					hideMenuPopupWindow();
				}
				break;
			}
			case R.id.prev_btn: {
				prev();
				break;
			}
			case R.id.pause_btn: {
				doPauseResume();
				break;
			}
			case R.id.next_btn: {
				next();
				break;
			}
			}
		}
	};

	/**
	 * Item ids are string resource ids because createActionItem is always called with the same
	 * value for id and text; both delete entries open the same confirmation dialog.
	 */
	public QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
		@Override
		public void onClick(View view, int id, int position) {
			hideMenuPopupWindow();
			switch (id) {
			case R.string.quick_item_share:
				shareTo();
				break;
			case R.string.quick_item_save:
				save();
				break;
			case R.string.menu_view_details:
				showDetailDialog();
				break;
			case R.string.menu_delete_from_this_device:
			case R.string.menu_delete_from_all_devices:
				showDeleteDialog();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Each repeat while the next button is held seeks forward and pushes the fade-out back, so the
	 * controller does not vanish mid-seek.
	 */
	private RepeatingImageButton.RepeatListener mFfwListener = new RepeatingImageButton.RepeatListener() {
		public void onRepeat(View v, long howlong, int repcnt) {
			fastforward();
			resetFadeOutTime();
		}
	};

	private RepeatingImageButton.RepeatListener mRewListener = new RepeatingImageButton.RepeatListener() {
		public void onRepeat(View v, long howlong, int repcnt) {
			rewind();
			resetFadeOutTime();
		}
	};

	private SeekBar.OnSeekBarChangeListener mVolSeekerListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// A 300000 ms timeout keeps the controller up for five minutes while dragging, and the
			// periodic progress refresh is stopped so it does not move the thumb under the finger.
			show(300000);
			mHandler.removeMessages(MSG_SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			if (fromuser) {
				// With VOLUME_PROGRESS_UNIT at 1 the division leaves the value as is, so one bar
				// step equals one stream volume step.
				progress = progress / VOLUME_PROGRESS_UNIT;
				if (!mPlayToMode) {
					// While muted, drags are ignored locally and the stored volume is left
					// unchanged.
					if (!mMute) {
						mCurDmpVolume = progress;
						StreamVolMgr
								.setStreamVolume(mActivity, AudioManager.STREAM_MUSIC,
										mCurDmpVolume, 0);
						setVolumeButtonImage(mCurDmpVolume);
					}
				} else {
					if (mPlayToService != null) {
						try {
							// The remote volume is sent as the raw bar value; the bar is updated
							// again when the status callback reports the new volume.
							mPlayToService.setVolume(progress);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			show(CONTROLLER_SHOW_TIME);
		}
	};

	private SeekBar.OnSeekBarChangeListener mProSeekerListener = new SeekBar.OnSeekBarChangeListener() {
		// Time of the last remote seek sent, used to send at most one seek per 250 ms while the
		// thumb is dragged.
		private long mLastSeekEventTime;
		private boolean mFromTouch;

		public void onStartTrackingTouch(SeekBar bar) {
			Log.i(TAG, "onStartTrackingTouch");
			show(300000);
			mHandler.removeMessages(MSG_SHOW_PROGRESS);
			mLastSeekEventTime = 0;
			mFromTouch = true;
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			Log.i(TAG, "onProgressChanged");
			if (!fromuser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}

			if (!mPlayToMode) {
				// Calculate new position based on progress percentage
				long duration = getDuration();
				if (duration >= 0) {
					// Example: progress 250 of a 120000 ms video gives 250 * 120000 / 1000 = 30000
					// ms.
					long newposition = (progress * duration)
							/ PROGRESS_MAX_VALUE_L;
					mVideoView.seekTo((int) newposition);
					if (mCurrentTime != null)
						mCurrentTime.setText(TimeFormatter
								.makeTimeString((int) newposition));
				}
			} else {
				long now = SystemClock.elapsedRealtime();
				// Remote seeks are throttled, since each one is a service call; drags within 250
				// ms of the last sent seek are dropped.
				if ((now - mLastSeekEventTime) > 250) {
					mLastSeekEventTime = now;
					// The item duration is in seconds, so newposition is in seconds too: progress
					// 500 of a 600 s item seeks to 300 s, and refreshPosition gets both values
					// multiplied by 1000 as milliseconds.
					long duration = mCurrentItem.getDuration();
					// Calculate new position based on progress percentage
					long newposition = (progress * duration)
							/ PROGRESS_MAX_VALUE_L;
					if (mPlayToService != null) {
						try {
							mPlayToService.seekTo(newposition);
						} catch (RemoteException ex) {
						}
					}

					// This is falling behind, but ensure we don't jump back to
					// the original when released.
					if (!mFromTouch) {
						refreshPosition(newposition * PROGRESS_MAX_VALUE_L,
								duration * PROGRESS_MAX_VALUE_L);
					}
				}

			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			Log.i(TAG, "onStopTrackingTouch");
			if (!mPlayToMode) {
				// After a local drag the display is refreshed from the position the player reports
				// rather than from the last computed target.
				refreshPosition(mVideoView.getCurrentPosition(), getDuration());
			}
			setPauseButtonImage();
			// It seems the user has finished with the seekbar. Make sure that
			// subsequent updates propagate into the UI.
			show(CONTROLLER_SHOW_TIME);
		}
	};

	public VideoPlayerControl(View rootView, VideoPlayer activity,
			int selectedPos, long[] durationList, int source, int launchFrom) {
		// mLaunchFrom is set first because initUpperUiComponent reads it to decide which buttons
		// to show.
		mLaunchFrom = launchFrom;
		mIsErrorVideo = false;
		mActivity = activity;
		mAudioManager = (AudioManager) mActivity
				.getSystemService(Context.AUDIO_SERVICE);
		mIsPhone = Sys.isPhone(mActivity);
		mDLNAContextMenuAct = new DLNAContextMenuAct(mActivity);
		mCurrentIndex = selectedPos;
		mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);
		mController = rootView
				.findViewById(R.id.video_player_controller);
		mProgressView = rootView.findViewById(R.id.loading_progress_indicator);

		mPlayToState = PLAYTO_STATE_INITIAL;
		mPlayToMode = false;
		mSource = source;
		// mHandler is set by its field initializer before any constructor body runs, even though
		// it is declared further down, so DeleteHandler receives a live handler;
		// MSG_DELETE_VIDEO_COMPLETE is handled there.
		mDeleteHandler = new DeleteHandler(mActivity, this.mHandler,
				new PinManager(mActivity));
		initUpperUiComponent(rootView);
		initUiComponent(rootView);
		// This constructor builds no playlist, so it relies on list id 1 already existing in
		// VideoUtils.
		mTotalItemCount = VideoUtils
				.getVideoPlaylistLength(1);
	}

	public VideoPlayerControl(View rootView, VideoPlayer activity, long dbId,
			int position, boolean selectmode, long[] items, int dbTblId,
			String dmsUuid, int source, boolean createPlaylist, int launchFrom) {
		mLaunchFrom = launchFrom;
		mCurrentIndex = position;
		mIsSelectMode = selectmode;
		mIsErrorVideo = false;
		mActivity = activity;
		mAudioManager = (AudioManager) mActivity
				.getSystemService(Context.AUDIO_SERVICE);
		mIsPhone = Sys.isPhone(mActivity);
		mDLNAContextMenuAct = new DLNAContextMenuAct(mActivity);
		mPlayToState = PLAYTO_STATE_INITIAL;
		mDmsUuid = dmsUuid;

		mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);
		mProgressView = rootView.findViewById(R.id.loading_progress_indicator);
		mController = rootView
				.findViewById(R.id.video_player_controller);
		mSource = source;
		mDeleteHandler = new DeleteHandler(mActivity, this.mHandler,
				new PinManager(mActivity));
		// The playlist is built before its length is read below, so mTotalItemCount covers the new
		// items.
		if (createPlaylist) {
			VideoUtils.createVideoPlaylist(mActivity.getApplicationContext(),
					1, dbTblId,
					mIsSelectMode, items);
		}

		mTotalItemCount = VideoUtils
				.getVideoPlaylistLength(1);
		initUpperUiComponent(rootView);
		initUiComponent(rootView);

	}

	public String getDmrUuid() {
		return mDmrUuid;
	}

	@SuppressLint("WrongViewCast")
	public void initUpperUiComponent(View rootView) {
		boolean isShowSaveBtn = false;
		// The save button is meant only for source 4 when the user is not signed in to the cloud
		// account.
		if (mSource == 4 && !Sys.isSignedInAcerCloud(mActivity))
			isShowSaveBtn = true;
		// Launches from outside the app get a reduced controller: no share, delete or menu button
		// and no tablet separator.
		boolean isFromInsideApp = (mLaunchFrom != FROM_OUTSIDE_AP) ? true : false;
        if (Sys.isTablet(mActivity)) {
            ImageView seperator = (ImageView) rootView.findViewById(R.id.id_seperator);
            if (seperator != null) {
                if (isFromInsideApp)
                    seperator.setVisibility(View.VISIBLE);
                else
                	seperator.setVisibility(View.GONE);
            }
        }
		
		mShareBtn = (ImageButton) rootView.findViewById(R.id.share_btn);
		if (null != mShareBtn) {
			mShareBtn.setOnClickListener(mMenuBtnListener);
			if (isFromInsideApp)
				setShareButtonEnable(true);
			else
				setShareButtonEnable(false);
		}

		mDeleteBtn = (ImageButton) rootView.findViewById(R.id.delete_btn);
		if (null != mDeleteBtn) {
			mDeleteBtn.setOnClickListener(mMenuBtnListener);

			// Delete is never offered for source 4, whatever the launch origin.
			if (mSource == 4) {
				setDeleteButtonEnable(false);
			} else if (isFromInsideApp)
				setDeleteButtonEnable(true);
			else
				setDeleteButtonEnable(false);
		}

		mSaveBtn = (ImageButton) rootView.findViewById(R.id.save_btn);
		if (null != mSaveBtn) {
			mSaveBtn.setOnClickListener(mMenuBtnListener);

			// Save appears only for source 4, when launched from inside the app and not signed in;
			// every other source hides it.
			if (mSource == 4) {
				if (!isFromInsideApp || !isShowSaveBtn)
					setSaveButtonEnable(false);
				else
					setSaveButtonEnable(true);
			} else {
				setSaveButtonEnable(false);
			}

		}

		mMenuBtn = (ImageButton) rootView.findViewById(R.id.menu_btn);
		if (null != mMenuBtn) {
			if (isFromInsideApp)
				setMenuButtonEnable(true);
			else
				setMenuButtonEnable(false);
			mMenuBtn.setOnClickListener(mMenuBtnListener);

		}

		mBackBtn = rootView.findViewById(R.id.video_title_back_btn);
		mBackBtn.setOnClickListener(mMenuBtnListener);

		mCurrentTime = (TextView) rootView.findViewById(R.id.video_currenttime);
		mProgressBar = (ProgressBar) rootView
				.findViewById(R.id.video_progress_bar);
		// The layout may supply a plain ProgressBar; only a SeekBar accepts drags, but the range
		// is set to 1000 either way.
		if (mProgressBar instanceof SeekBar) {
			((SeekBar) mProgressBar).setOnSeekBarChangeListener(mProSeekerListener);
		}
		mProgressBar.setMax(PROGRESS_MAX_VALUE);

		mTotalTime = (TextView) rootView.findViewById(R.id.video_totaltime);
		mPlayToBtn = (ImageButton) rootView.findViewById(R.id.play_to_btn);
		// The play-to button is handed to the activity, which owns route selection.
		mActivity.setPlayToButton(mPlayToBtn);

	}

	@SuppressLint("WrongViewCast")
	private void initUiComponent(View rootView) {
		mController.setOnTouchListener(mControlTouchListener);
		mVolumeBar = (ProgressBar) rootView.findViewById(R.id.volume_bar);
		mPauseBtn = (ImageButton) rootView.findViewById(R.id.pause_btn);
		// The pause button takes focus first; initUiComponent ends by giving focus to the video
		// view.
		mPauseBtn.requestFocus();
		mPauseBtn.setOnClickListener(mMenuBtnListener);

		mPrevBtn = (RepeatingImageButton) rootView.findViewById(R.id.prev_btn);
		mPrevBtn.setOnClickListener(mMenuBtnListener);
		mPrevBtn.setRepeatListener(mRewListener, REPEAT_INTERVAL);

		mNextBtn = (RepeatingImageButton) rootView.findViewById(R.id.next_btn);
		mNextBtn.setOnClickListener(mMenuBtnListener);
		mNextBtn.setRepeatListener(mFfwListener, REPEAT_INTERVAL);

		// One progress dialog is reused by share, save and delete; cancelling it stops the running
		// DLNA action.
		mProgressDialog = Sys.showProgressDialog(mActivity, R.string.app_name,
				R.string.progress_msg, true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (null != mDLNAContextMenuAct) {
					mDLNAContextMenuAct.cancel();
				}
			}
		});

		DBManager dbMgr = VideoUtils.getDBManager(1);
		if (null == dbMgr) {
			if ((4 == mSource)
					|| AcerDmsProvider.isAcerMediaServerInstalled(mActivity.getApplicationContext())) {
				dbMgr = new DBManager(mActivity);
			}
		}

		// The bar range equals the music stream's maximum volume, for example 15 steps when the
		// stream max is 15.
		mDmpMaxVolume = StreamVolMgr
				.getStreamMaxVolume(mActivity, AudioManager.STREAM_MUSIC);
		mDmcThumb = (ImageView) rootView.findViewById(R.id.dmc_thumb);

		if (mVolumeBar instanceof SeekBar) {
			((SeekBar) mVolumeBar).setOnSeekBarChangeListener(mVolSeekerListener);
		}
		mVolumeBar.setMax(mDmpMaxVolume * VOLUME_PROGRESS_UNIT);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mVideoView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						public void onSystemUiVisibilityChange(int visibility) {
							Log.d(TAG,
									"onSystemUiVisibilityChange() visibility = "
											+ visibility);
							// When the system bars come back, the controller is shown as well so
							// both appear together.
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
								show(CONTROLLER_SHOW_TIME);
							}
						}
					});
		}
		mVideoView.requestFocus();
	}

	private void showDeletePopupMenu(View v) {
		// The delete entry's wording depends on whether the user is signed in to the cloud
		// account.
		int textId = R.string.menu_delete_from_this_device;
		if (Sys.isSignedInAcerCloud(mActivity))
			textId = R.string.menu_delete_from_all_devices;

		mActionWindow = new QuickActionPopupWindow(v);
		mActionWindow.changeToOptionMenuType();

		mActionWindow.setPosition(0);
		mActionWindow.removeAllActionItem();
		mActionWindow.addActionItem(createActionItem(textId, textId, false));
		mActionWindow
				.addActionItem(createActionItem(R.string.control_cancel,
						R.string.control_cancel, false));
		mActionWindow.show();
	}

	public void onCreate(Bundle bundle) {
		Log.i(TAG, "onCreate");
		// Restores the position and index saved by onSaveInstanceState; the position is applied
		// later in onPrepared, once the video is ready.
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_LAST_PLAYING_PROGRESS_POS)) {
				mLastPlayPosition = bundle.getInt(
						EXTRA_LAST_PLAYING_PROGRESS_POS, -1);
				L.i(TAG, "restore playing pos: " + mLastPlayPosition);
			} else
				mLastPlayPosition = -1;
			if (bundle.containsKey(EXTRA_LAST_PLAYING_INDEX)) {
				mCurrentIndex = bundle
						.getInt(EXTRA_LAST_PLAYING_INDEX, mCurrentIndex);
				L.i(TAG, "restore mCurrentIndex: " + mCurrentIndex);
			}
		}
	}

	public ServiceConnection getServiceConnection() {
		// Created once and reused, so the activity binds and unbinds with the same connection
		// object.
		if (null == mServiceConnection) {
			mServiceConnection = new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {
					L.i(TAG, "onServiceDisconnected");
					// Dropping the callbacks to null lets the register methods create and register
					// them again on the next connection, since they act only when their field is
					// null.
					mPlayToService = null;
					mMediaRouteCallback = null;
					mPlayToStatusCallback = null;
					mActivity.onServiceDisConnected();
				}

				public void onServiceConnected(ComponentName name,
						IBinder service) {
					L.i(TAG, "onServiceConnected");
					mPlayToService = IPlayToService.Stub.asInterface(service);
					try {
						registerPlayToStatusCallback();
						registerMediaRouteCallback();
						// When launched from the notification, the playlist is rebuilt from the
						// service's items and playback continues at the service's index.
						if (mLaunchFrom == FROM_NOTIFICATION) {
							List<PlayToItem> playToItems = mPlayToService
									.getPlayToItems();
							int index = Math.max(
									mPlayToService.getNowPlayingIndex(), 0);
							mTotalItemCount = VideoUtils.createVideoPlaylist(
									mActivity.getApplicationContext(),
									1, playToItems);
							// The index is clamped to the last item; if the service returns no
							// items the count is 0 and the index becomes -1.
							mCurrentIndex = Math.min(index, mTotalItemCount - 1);
							mCurrentItem = VideoUtils
									.getVideoPlaylistItem(mCurrentIndex, 1);

							List<BasePlayToItem> basePlayToItems = mPlayToService
									.getBasePlayToItems();
							// The full video rows are then fetched in the background to replace
							// the playlist built from the service items.
							if (basePlayToItems != null
									&& basePlayToItems.size() > 0) {
								if (mFetchVideoTask != null)
									mFetchVideoTask.terminate();
								mFetchVideoTask = new FetchVideoTask(
										basePlayToItems);
								mFetchVideoTask
										.execute(new Void[0]);
							}
						} else {
							// Any other launch asks the service to drop its current media; this is
							// posted to mHandler rather than run inside the connection callback.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (mPlayToService != null) {
											int index = mPlayToService
													.getNowPlayingIndex();
											L.i(TAG, "index:" + index);
											mPlayToService.clearMedia();
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}

								}
							});
						}

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
		}
		return mServiceConnection;
	}

	public void onStart() {
		Log.i(TAG, "onStart");

		// The music stream volume is read on every start, since it may have changed while the
		// screen was stopped.
		mCurDmpVolume = StreamVolMgr.getStreamVolume(mActivity, AudioManager.STREAM_MUSIC);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		intentFilter.addAction("com.galdador.android.clearfi.media.mediakey");
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter
				.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
		intentFilter.addAction(BT_HEADSET_CHANGED);
		intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		intentFilter.addAction(ACTION_PAUSE_PLAYBACK);

		// Paired with unregisterReceiver in onStop; registering twice without that would leak the
		// receiver.
		mActivity.registerReceiver(mReceiver, intentFilter);

		// The downloader exists only between onStart and onStop; updatePlaytoScreen checks it for
		// null before loading artwork.
		mImageDownloader = new ImageDownloader(mActivity, true, 1);
		mImageDownloader.setThumbCropType(1);
	}

	public void onStop() {
		Log.i(TAG, "onStop");

		hide();
		mActivity.unregisterReceiver(mReceiver);
		if (mImageDownloader != null) {
			mImageDownloader.finalize();
			mImageDownloader = null;
		}
		// Order matters: the playlist is handed to the service and callbacks are unregistered
		// while mPlayToService is still set; after it is nulled every service call here is
		// skipped.
		updatePlayListInPlayToService();
		unregisterPlayToServiceCallback();
		unregisterMediaRouteCallback();
		mPlayToService = null;
	}

	// ------------------------------------------------------------------------
	private void updatePlayListInPlayToService() {
		// update playlist data in PlayToService for player
		// clear media if in localmode
		if (mPlayToService != null) {
			try {
				// In play-to mode the whole playlist and current index go to the service
				// (PlayToItems for source 4, BasePlayToItems otherwise); in local mode its media
				// is cleared.
				if (mPlayToMode) {
					if (mSource == 4) {
						mPlayToService.setPlayToItems(
								VideoUtils.getVideoPlayToList(1),
								mCurrentIndex, true);
					} else {
						mPlayToService.setBasePlayToItems(
								VideoUtils.getVideoBasePlayToItems(1),
								mCurrentIndex, true);
					}
				} else {
					mPlayToService.clearMedia();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	public void onPause() {
		Log.i(TAG, "onPause");
		// Drops every pending message and runnable: fade-out, progress refresh and the delayed
		// loading hider.
		mHandler.removeCallbacksAndMessages(null);
		if (mVideoView.isPlaying()) {
			mPauseBtn.setImageResource(R.drawable.sel_player_play);
			mVideoView.pause();
		}
		// Save current position that we can seek back to when resume
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		if (mAudioManager != null)
			mAudioManager.abandonAudioFocus(mAudioFocusListener);

	}

	public void onResume() {
		Log.i(TAG, "onResume");
		// Seeks back only if the view came back at position 0, which leaves an intact player at
		// its position.
		if (mPositionWhenPaused > 0
				&& mVideoView.getCurrentPosition() == 0) {
			mVideoView.seekTo(mPositionWhenPaused);
		}

		show(CONTROLLER_SHOW_TIME);
		if (mPlayToMode)
			setVolumeButtonImage(mCurPlaytoVolume);
		else
			setVolumeButtonImage(mCurDmpVolume);
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		// In play-to mode the local view is not playing, so only the remote session is left
		// running.
		if (!mPlayToMode) {
			mVideoView.stopPlayback();
		}
		if (mDLNAContextMenuAct != null) {
			mDLNAContextMenuAct.finalize();
			mDLNAContextMenuAct = null;
		}
		if (mCallback != null) {
			// The view switches to the default drawable before the bitmap is recycled, so it never
			// draws a recycled bitmap.
			mDmcThumb.setImageResource(R.drawable.video_controller_full_default);
			if (mCallback.mBitmap != null && !mCallback.mBitmap.isRecycled()) {
				mCallback.mBitmap.recycle();
			}
			mCallback = null;
		}
	}

	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "onPrepared");
		// The loading indicator stays for 500 ms after preparation before it is hidden and the
		// pause button is updated.
		mHandler.postDelayed(mDelayLoadingHider, 500L);

		mVideoView.requestFocus();
		// A video the user paused stays paused after re-preparation; otherwise audio focus is
		// requested and playback starts.
		if (!mUserPause) { // controlled by user
			mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (mLastPlayPosition > 0) { // restored from saved instance state
				mVideoView.seekTo(mLastPlayPosition);
				mLastPlayPosition = -1;
			}
			mVideoView.start();
		}
		show(CONTROLLER_SHOW_TIME);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "onError;" + " what: " + what + "; extra: " + extra);
		mIsErrorVideo = true;
		mVideoView.setVisibility(View.INVISIBLE);
		setPauseButtonImage();
		if (mCurrentItem != null)
			mCurrentItem.setDuration(0L);
		refreshPosition(0, 0);
		mHandler.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
		// Returning false leaves the VideoView's own error handling in place after the view has
		// been hidden and reset here.
		return false;
	}

	private String prepareVideoForExternalPlayer(String url) {
		if (url == null || !new File(url).exists()) {
			return null;
		}

		File path = mActivity.getExternalCacheDir();
		if (path == null)
			path = mActivity.getCacheDir();
		File from = new File(url);
		if (!from.canRead() || !from.canWrite()) {
			return null;
		}
		File to = new File(path.getAbsolutePath() + File.separator + "temp",
				from.getName());
		new File(to.getParent()).mkdir();
		if (from.renameTo(to))
			return to.getAbsolutePath();
		return null;
	}

	/**
	 * Does the same reset as onError and then finishes the activity instead of staying on the
	 * failed video.
	 */
	public void setVideoErrorAndStop() {
		mIsErrorVideo = true;
		mVideoView.setVisibility(View.INVISIBLE);
		setPauseButtonImage();
		if (mCurrentItem != null)
			mCurrentItem.setDuration(0L);
		refreshPosition(0, 0);
		mHandler.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
		mActivity.finish();
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Only ACTION_DOWN toggles, so one tap toggles once and moves or ups do nothing.
		if (action == MotionEvent.ACTION_DOWN) {
			toggleControllerVisibility();
		}
		return false;
	}

	// ------------------------------------------------------------------------
	public void handleVolumeKey(int keyCode) {
		if (mActivity == null) {
			return;
		}
		// In play-to mode the volume keys step the renderer's volume through the service; the
		// local stream is untouched.
		if (mPlayToMode) {
			if (mPlayToService != null) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					try {
						mPlayToService.decreaseVolume();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					try {
						mPlayToService.increaseVolume();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				--mCurDmpVolume;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				// Volume up while muted restores the normal ringer mode and shows the controller,
				// without raising the volume.
				if (mMute) {
					StreamVolMgr.setRingerMode(mActivity, AudioManager.RINGER_MODE_NORMAL);
					showController();
					return;
				}
				++mCurDmpVolume;
			}
			// Clamps to the stream range: with a max of 15, pressing up at 15 gives 16 and is set
			// back to 15.
			mCurDmpVolume = Math.max(0, Math.min(mDmpMaxVolume, mCurDmpVolume));
			StreamVolMgr.setStreamVolume(mActivity, AudioManager.STREAM_MUSIC, mCurDmpVolume, 0);
			setVolumeButtonImage(mCurDmpVolume);
		}

	}

	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "onCompletion");
		onCompletion(false);
	}

	public void onCompletion(boolean exit) {

	}

	public boolean playNextVideo() {
		// Returns false at the end of the list; otherwise returns true, advancing only when the
		// current video did not fail.
		if (mCurrentIndex + 1 >= mTotalItemCount) {
			return false;
		} else {
			if (!mIsErrorVideo) {
				next();
			}
			return true;
		}
	}

	private void setPauseButtonImage() {
		boolean isPlaying = true;

		// In play-to mode the button follows the last remote state from the status callback, since
		// there is no local player to ask.
		if (mPlayToMode)
			isPlaying = (mPlayToState == PLAYTO_STATE_PLAY);
		else
			isPlaying = mVideoView.isPlaying();

		if (isPlaying)
			mPauseBtn.setImageResource(R.drawable.sel_player_pause);
		else
			mPauseBtn.setImageResource(R.drawable.sel_player_play);
	}

	/**
	 * Bar progress equals the volume because VOLUME_PROGRESS_UNIT is 1; showing the controller
	 * makes each volume change visible.
	 */
	public void setVolumeButtonImage(int volume) {
		mVolumeBar.setProgress(volume * VOLUME_PROGRESS_UNIT);
		showController();
	}

	public void showController() {
		// Does nothing while the controller is already visible, so its timer is not restarted.
		if (!mShowing)
			show(CONTROLLER_SHOW_TIME);
	}

	public void setShareButtonEnable(boolean isEnable) {
		if (isEnable)
			mShareBtn.setVisibility(View.VISIBLE);
		else
			mShareBtn.setVisibility(View.GONE);
	}

	public void setDeleteButtonEnable(boolean isEnable) {
		if (isEnable)
			mDeleteBtn.setVisibility(View.VISIBLE);
		else
			mDeleteBtn.setVisibility(View.GONE);
	}

	public void setSaveButtonEnable(boolean isEnable) {
		if (isEnable)
			mSaveBtn.setVisibility(View.VISIBLE);
		else
			mSaveBtn.setVisibility(View.GONE);
	}

	public void setMenuButtonEnable(boolean isEnable) {
		if (isEnable)
			mMenuBtn.setVisibility(View.VISIBLE);
		else
			mMenuBtn.setVisibility(View.GONE);
	}

	private void doPauseResume() {
		if (!mPlayToMode) {
			if (mVideoView == null) {
				L.t(TAG, "doPauseResume() error. mVideoView is null");
			} else {
				Log.d(TAG, "doPauseResume() , mVideoView.isPlaying = "
						+ mVideoView.isPlaying()
						+ " , mVideoView.getCurrentPosition = "
						+ mVideoView.getCurrentPosition());
				// Pausing records mUserPause so that onPrepared and the delete cancel listener do
				// not restart playback.
				if (mVideoView.isPlaying()) {
					mUserPause = true;
					mVideoView.pause();
				} else {
					mUserPause = false;
					// After an error the view is hidden and the player failed, so the video is
					// reloaded from its URL, if its item has one. VideoView holds the start request
					// until the new source is prepared.
					if (mIsErrorVideo && mCurrentItem != null && mCurrentItem.getUrl() != null) {
						mIsErrorVideo = false;
						mVideoView.setVisibility(View.VISIBLE);
						mVideoView.stopPlayback();
						mVideoView.setVideoPath(mCurrentItem.getUrl());
					}
					mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					mVideoView.start();
					// The progress loop in mHandler stops when playback pauses, so it is restarted
					// here.
					mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				}
				setPauseButtonImage();
			}
		} else {
			// The remote side toggles its own state; the button image changes when the status
			// callback reports it.
			if (mPlayToService != null) {
				try {
					mPlayToService.playPause();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void openPlayer(int position) {
		// The loading indicator is shown only for source 4 items.
		if (!mProgressView.isShown() && 4 == mSource) {
			mProgressView.setVisibility(View.VISIBLE);
		}
		mIsErrorVideo = false;
		// A new item clears the error and user-pause flags so onPrepared starts it automatically.
		mUserPause = false;

		mCurrentItem = VideoUtils.getVideoPlaylistItem(position, 1);
		if (null != mCurrentItem && null != mCurrentItem.getUrl()) {
			String videoUrl = mCurrentItem.getUrl();
			Log.d(TAG, "openPlayer() mCurrentItem.videoUrl = " + videoUrl);
			// plain file paths are turned into encoded file:// URIs
			if (!videoUrl.startsWith("content://")
					&& !videoUrl.startsWith("http")
					&& !videoUrl.startsWith("rtsp")) {
				videoUrl = Uri.encode("file://" + videoUrl, ":/");
				Log.d(TAG, "openPlayer() encode videoUrl = " + videoUrl);
			}

			// HTTP sources other than a home media server (source 4) play only while rendering
			// from the cloud PC. Otherwise the item is skipped, and if it was the last one, next()
			// finishes the activity.
			if (videoUrl.startsWith("http") && mSource != 4 && !mActivity.isInCloudPCRender()) {
				mErrorThusFinishVideoPlayer = true;
				next();
				return;
			}
			mErrorThusFinishVideoPlayer = false;
			mVideoView.setVideoPath(videoUrl);
			// Clears the old resume position so onResume does not seek the new video to it.
			mPositionWhenPaused = -1;
			// The prepared listener is set again for each new path, so onPrepared runs for every
			// item opened.
			mVideoView.setOnPreparedListener(this);

		} else {
			Log.e(TAG, "openPlayer() fail! mCurrentItem = null OR mCurrentItem.getUrl() = null , position = " + position + " , mCurrentItem = " + mCurrentItem);
			// play an invalid empty video, do not make player crash
			String mountPoint = Environment.getExternalStorageDirectory()
					.toString();
			mVideoView.setVideoPath(mountPoint);
			mVideoView.setOnPreparedListener(this);
		}
		mVideoView.setVisibility(View.VISIBLE);

	}

	private void shareTo() {
		if (mCurrentItem == null) {
			return;
		}
		// Pausing through doPauseResume sets mUserPause, so the video stays paused after the share
		// screen returns.
		if (mVideoView.isPlaying())
			doPauseResume();

		if (mSource == VideoDefine.CONTENT_TYPE_LOCAL || mSource == VideoDefine.CONTENT_TYPE_CLOUD) {
			ArrayList<Uri> tempShareToUriList = new ArrayList<Uri>();
			List<String> urlList = new ArrayList<String>();
			urlList.add(mCurrentItem.getUrl());

			if (mSource == VideoDefine.CONTENT_TYPE_LOCAL) {
				// Local paths are turned into content URIs through the media store; if the lookup
				// fails nothing is shared.
				if (!MediaStoreAccess.getUrisFromUrlsViaMediaStore(mActivity, urlList,
						tempShareToUriList)) {
					return;
				}
			} else if (mSource == VideoDefine.CONTENT_TYPE_CLOUD) {
				final String uriPrefix = "file://";
				for (String url : urlList) {
					tempShareToUriList.add(Uri.parse(uriPrefix + url));
				}
			}
			Uri tempUri = null;
			if (tempShareToUriList.size() > 0) {
				tempUri = tempShareToUriList.get(0);
			}

			if ((tempUri != null) && tempUri.toString().contains("http://127.0.0.1")) {
				// offline cache URL: show a notice instead of sharing
				QuestionDialog dialog = new QuestionDialog(mActivity);
				dialog.setDialogTitle(android.R.string.dialog_alert_title);
				dialog.setDialogMessage(R.string.dialog_offline_shareto_message);
				dialog.setDialogPositiveButtonText(android.R.string.ok);
				dialog.show();
			} else if (tempUri != null) {
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("video/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
				// The receiving app is granted read access to the shared URI.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mActivity.startActivity(Intent.createChooser(shareIntent,
						mActivity.getString(R.string.menu_text_share)));
			} else {
				Log.e(TAG, "tempUri is null");
			}

		} else if (mSource == 4) {
			// Source 4 items are shared through the DLNA action with URL, title, format and size;
			// the progress dialog is dismissed right after starting it.
			mProgressDialog.show();
			String[] urls = { mCurrentItem.getUrl() };
			String[] titles = { mCurrentItem.getTitle() };
			String[] formats = { mCurrentItem.getFormat() };

			mDLNAContextMenuAct.startDLNAShareTo(urls, titles, formats, mCurrentItem.getFileSize(),
					1);

			if (null != mProgressDialog) {
				mProgressDialog.dismiss();
			}
		}
	}

	private void save() {
		if (mCurrentItem == null) {
			return;
		}
		if (mVideoView.isPlaying())
			doPauseResume();

		mProgressDialog.show();
		String urls[] = { mCurrentItem.getUrl() };
		String titles[] = { mCurrentItem.getTitle() };
		String formats[] = { mCurrentItem.getFormat() };

		mDLNAContextMenuAct.startDLNASaveFrom(urls, titles, formats, mCurrentItem.getFileSize(),
				1);

		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}
	}

	private void showDeleteDialog() {
		if (mVideoView.isPlaying()) {
			// Pauses directly rather than through doPauseResume, so mUserPause is unchanged and
			// the cancel listener can resume.
			mVideoView.pause();
			setPauseButtonImage();
		}

		// The dialog is built once; its title and message are set on every call because the
		// sign-in state can change.
		if (null == mConfirmDeleteDialog) {
			mConfirmDeleteDialog = new QuestionDialog(mActivity, false);
			mConfirmDeleteDialog
					.setDialogNegativeButtonText(android.R.string.cancel);
			mConfirmDeleteDialog
					.setDialogPositiveButtonText(android.R.string.ok);
			mConfirmDeleteDialog
					.setPositiveButtonClickListener(mConfirmDeleteListener);
			mConfirmDeleteDialog.setNegativeButtonClickListener(mCancelListener);
		}

		int title;
		int message;
		boolean hasAccount = Sys.isSignedInAcerCloud(mActivity);
		// show delete confirm message
		if (hasAccount) {
			title = R.string.menu_delete_from_all_devices;
			message = R.string.confirm_delete_cloud_message;
		} else {
			title = R.string.menu_delete_from_this_device;
			message = R.string.confirm_delete_device_file_message;
		}

		mConfirmDeleteDialog.setDialogTitle(title);
		mConfirmDeleteDialog.setDialogMessage(message);
		mConfirmDeleteDialog.show();
	}
	
	private View.OnClickListener mConfirmDeleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Shows the progress dialog only when the delete was started;
			// MSG_DELETE_VIDEO_COMPLETE on mHandler dismisses it.
			if (mDeleteHandler.deleteDlnaVideoItem(mCurrentItem, mSource, (mLaunchFrom == FROM_PHOTO))) {
				mProgressDialog.show();
			}
		}
	};

	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			mConfirmDeleteDialog.dismiss();
			// Resumes only if the user had not paused before opening the dialog; the dialog does
			// not pause a remote device, so nothing is resumed in play-to mode.
			if (!mUserPause && !mPlayToMode)
				doPauseResume();
		}
	};

	public void clickMenuButton() {
		// Simulates a menu button click, so it also toggles the popup and restarts the fade-out
		// timer.
		mMenuBtnListener.onClick(mMenuBtn);
	}

	private void showMenuPopupWindow() {
		// Same save rule as the controller's save button: source 4 and not signed in.
		boolean isShowSaveBtn = false;
		if (mSource == 4 && !Sys.isSignedInAcerCloud(mActivity))
			isShowSaveBtn = true;
		boolean hasAccount = Sys.isSignedInAcerCloud(mActivity);
		show(CONTROLLER_SHOW_TIME);

		ImageView view = (ImageView) mActivity.findViewById(R.id.menu_btn);
		mActionWindow = new QuickActionPopupWindow(view);
		if (Sys.isPhone(mActivity))
			mActionWindow.changeToOptionMenuType();
		mActionWindow.setPosition(0);
		mActionWindow.removeAllActionItem();
		// Share, delete and save entries are added only on phones launched from inside the app.
		if (Sys.isPhone(mActivity) && mLaunchFrom != FROM_OUTSIDE_AP) {
			mActionWindow.addActionItem(createActionItem(R.string.quick_item_share,
							R.string.quick_item_share, false));

			// No delete entry for source 4, matching the hidden delete button.
			if (mSource != 4) {
				int textId = hasAccount ? R.string.menu_delete_from_all_devices
						: R.string.menu_delete_from_this_device;
				mActionWindow.addActionItem(createActionItem(textId, textId, false));
			}
			if (isShowSaveBtn) {
				mActionWindow.addActionItem(createActionItem(R.string.quick_item_save,
						R.string.quick_item_save, false));
			}
		}
		// The details entry is added in every case.
		mActionWindow.addActionItem(createActionItem(R.string.menu_view_details,
						R.string.menu_view_details, false));
		mActionWindow.show();
	}

	private QuickActionItem createActionItem(int id, int textResId,
			boolean hasPin) {
		QuickActionItem quickItem = new QuickActionItem();
		// Each item's id is set separately from its text, so the click listener switches on the
		// id.
		CharSequence text = mActivity.getResources().getText(textResId);
		quickItem.setTitle(text.toString());
		quickItem.setId(id);
		quickItem.setOnClickListener(mQuickItemClickListener);
		quickItem.setTextSize(18F);
		return quickItem;
	}

	private void hideMenuPopupWindow() {
		// Set to null after dismissing so the menu button check sees no open popup.
		if (mActionWindow != null) {
			mActionWindow.dismiss();
			mActionWindow = null;
		}
	}

	private void hideSwButton() {
		if (VideoUtils.hasSystemLayoutStableFlag()) {
			// hide the system bars while keeping a stable layout
			mVideoView.setSystemUiVisibility(0
					| View.SYSTEM_UI_FLAG_LOW_PROFILE | 0x00000700
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	private void showDetailDialog() {
		DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
		// With no current item nothing is shown; the filename and title fields both take the item
		// title.
		if (null != mCurrentItem) {
			info.type = 1;
			info.filename = mCurrentItem.getTitle();
			info.album = mCurrentItem.getAlbum();
			info.title = mCurrentItem.getTitle();
			// A size of 0 or less leaves the field null.
			info.fileSize = (mCurrentItem.getFileSize() > 0) ? Sys.getSizeString(mActivity,
					mCurrentItem.getFileSize()) : null;

			DetailDialogBuilder builder = new DetailDialogBuilder(mActivity);
			builder.setInfo(info);
			builder.show();
		}
	}

	private void next() {
		Log.d(TAG, "next() , mCurrentIndex = " + mCurrentIndex);
		// At the last item, next only refreshes the button when the remote reported stop, and
		// finishes the activity only if an HTTP item was just skipped.
		if (mCurrentIndex + 1 >= mTotalItemCount) {
			if (mPlayToState == PLAYTO_STATE_STOP) {
				setPauseButtonImage();
			}
			if(mErrorThusFinishVideoPlayer){
				mActivity.finish();
			}
		} else {
			Log.i(TAG, "mPlaybackState = " + mPlayToState);
			mCurrentIndex++;
			if (!mPlayToMode) {
				// The old player is stopped and hidden before loading the new path; openPlayer
				// shows it again.
				mVideoView.stopPlayback();
				mVideoView.setVisibility(View.INVISIBLE);
				openPlayer(mCurrentIndex);
			} else {
				// In play-to mode only the new item is sent to the renderer; the local player
				// stays untouched.
				mCurrentItem = VideoUtils.getVideoPlaylistItem(mCurrentIndex, 1);
				if (mCurrentItem != null) {
					tryToDoPlayTo(mCurrentItem);
				}
			}
		}
	}

	private void prev() {
		Log.d(TAG, "prev() , mCurrentIndex = " + mCurrentIndex);
		// At index 0 nothing happens; there is no wrap-around.
		if (mCurrentIndex - 1 >= 0) {
			Log.i(TAG, "mPlaybackState = " + mPlayToState);
			mCurrentIndex--;
			if (!mPlayToMode) {
				mVideoView.stopPlayback();
				mVideoView.setVisibility(View.INVISIBLE);
				openPlayer(mCurrentIndex);
			} else {
				mCurrentItem = VideoUtils
						.getVideoPlaylistItem(mCurrentIndex, 1);
				if (mCurrentItem != null) {
					tryToDoPlayTo(mCurrentItem);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	private void seeking(int seekingType) {
		// At most one seek step per 500 ms; abs keeps a backwards clock change from blocking
		// steps.
		if (Math.abs(System.currentTimeMillis() - mLastRepeatEventTime) >= 500) {
			int newPosition;

			// route type 3 seeks on the remote player in steps of seconds
			if (mPlayToMode
					&& mActivity.getSelectedRoute().getRouteType() == 3) {
				// Route type 3 seeks the remote player by 10 seconds from the last reported
				// position in seconds; other remote route types fall through to the local branch.
				newPosition = 10;
				switch (seekingType) {
				case 1:
					try {
						mPlayToService.seekTo(mPlayToPositionInSecond
								+ newPosition);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					break;
				case 2:
					try {
						mPlayToService.seekTo(mPlayToPositionInSecond
								- newPosition);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					break;
				default:
					break;
				}
				mLastRepeatEventTime = System.currentTimeMillis();
			} else {
				if (mVideoView == null) {
					L.t(TAG, "seeking() error. mVideoView is null");
				} else {
					newPosition = mVideoView.getCurrentPosition();
					switch (seekingType) {
					case 1:
						newPosition += FFD_RWD_UNIT;
						// Clamped to the duration: at 118000 ms of a 120000 ms video, +5000 gives
						// 120000.
						if (newPosition > getDuration())
							newPosition = (int) getDuration();
						break;
					case 2:
						newPosition -= FFD_RWD_UNIT;
						if (newPosition < 0)
							newPosition = 0;
						break;
					default:
						break;
					}
					mLastRepeatEventTime = System.currentTimeMillis();
					mVideoView.seekTo(newPosition);
					// When paused, no progress loop runs, so the display is refreshed here after
					// the seek.
					if (!mVideoView.isPlaying()) {
						refreshPosition(mVideoView.getCurrentPosition(),
								getDuration());
					}
				}
			}

		}
	}

	// ------------------------------------------------------------------------
	private void fastforward() {
		seeking(1);
	}

	// ------------------------------------------------------------------------
	private void rewind() {
		seeking(2);
	}

	// ------------------------------------------------------------------------
	private void refreshPosition(long positionMS, long durationMS) {
		Log.d(TAG, "refreshPosition " + positionMS + "/" + durationMS);
		if (mVideoView == null) {
			L.t(TAG, "refreshPosition() error. mVideoView is null");
		}
		if (mProgressBar != null) {
			if (durationMS > 0) {
				// Example: position 45000 of 90000 ms gives 1000 * 45000 / 90000 = 500; a duration
				// of 0 or less shows 0.
				long pos = PROGRESS_MAX_VALUE_L * positionMS / durationMS;
				mProgressBar.setProgress((int) pos);
			} else {
				mProgressBar.setProgress(0);
			}
			int percent = mVideoView.getBufferPercentage();
			// Buffer percentage 0 to 100 is multiplied by 10 to match the 0 to 1000 bar range.
			mProgressBar.setSecondaryProgress(percent * 10);
		}

		if (mTotalTime != null)
			mTotalTime.setText(TimeFormatter.makeTimeString(durationMS));
		if (mCurrentTime != null)
			mCurrentTime.setText(TimeFormatter.makeTimeString(positionMS));
		// Integer division keeps whole seconds: 12500 ms becomes 12.
		mPlayToPositionInSecond = positionMS / 1000;
	}

	// -------------------------------------------------------------------
	private long getDuration() {
		// The playlist item is read again by index because the duration may be cached on it below.
		DlnaVideo currentVideo = VideoUtils.getVideoPlaylistItem(mCurrentIndex,
				1);
		long duration = 0;
		try {
			duration = mVideoView.getDuration();
			// If the player does not know the duration yet, the item's duration in seconds is
			// used: 95 s becomes 95000 ms.
			if (duration <= 0 && currentVideo != null)
				duration = currentVideo.getDuration() * 1000L;
			else if (currentVideo != null && currentVideo.getDuration() <= 0) {
				// If the player knows it and the item does not, it is stored on the item in
				// seconds: 95000 ms becomes 95.
				currentVideo.setDuration(duration / 1000);
			}
		} catch (Exception e) {
			// getDuration is not ready
		}
		return duration;
	}

	// ------------------------------------------------------------------------
	private void toggleControllerVisibility() {
		// In play-to mode the controller is never hidden by a tap; it is shown again instead.
		if (mShowing && !mPlayToMode) {
			hide();
		} else {
			show(CONTROLLER_SHOW_TIME);
		}
	}

	// ------------------------------------------------------------------------
	private void show(int timeout) {
		// Position and button are refreshed only on the hidden-to-shown change; the progress
		// message below is sent every time.
		if (!mShowing) {
			if (!mPlayToMode) {
				refreshPosition(mVideoView.getCurrentPosition(), getDuration());
			}

			setPauseButtonImage();
			mController.setVisibility(View.VISIBLE);
			mShowing = true;
		}
		// Each call starts or restarts the progress loop, which then reschedules itself in
		// mHandler.
		mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

		// ! Do not start the fade-out timeout in PlayTo mode
		if (timeout != 0 && !mPlayToMode) {
			// The fade-out is replaced, not stacked, so only the latest timeout counts; a timeout
			// of 0 or play-to mode leaves the controller up.
			Message msg = mHandler.obtainMessage(MSG_FADE_OUT);
			mHandler.removeMessages(MSG_FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}

	// ------------------------------------------------------------------------
	private void hide() {
		if (mShowing) {
			// While a prev/next button is held the controller stays and the fade-out is pushed
			// back instead.
			if (!mPrevBtn.isPressed() && !mNextBtn.isPressed()) {
				mHandler.removeMessages(MSG_SHOW_PROGRESS);
				mController.setVisibility(View.GONE);
				mShowing = false;
			} else {
				resetFadeOutTime();
			}
		}
		// The popup and system bars are hidden even when the controller was already hidden.
		hideMenuPopupWindow();
		hideSwButton();
	}

	private void resetFadeOutTime() {
		// Replaces any pending fade-out with one CONTROLLER_SHOW_TIME from now.
		Message msg = mHandler.obtainMessage(MSG_FADE_OUT);
		mHandler.removeMessages(MSG_FADE_OUT);
		mHandler.sendMessageDelayed(msg, CONTROLLER_SHOW_TIME);
	}

	// ------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	// Don't warn me since I handle this already
	private void setDmcThumbImageAndLayout(Bitmap bitmap) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The value -1 is RelativeLayout.TRUE, so the artwork fills the parent and is centred.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		mDmcThumb.setLayoutParams(lp);
		// The image comes from mCallback, which the handler has just checked is set and not
		// recycled.
		mDmcThumb.setImageBitmap(mCallback.mBitmap);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mDmcThumb.setImageAlpha(TRANSPARENT_DMC_THUMB);
		} else {
			mDmcThumb.setAlpha(TRANSPARENT_DMC_THUMB);
		}
	}

	@SuppressWarnings("deprecation")
	private void setDmcThumbImageAndLayout(int drawableId) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		mDmcThumb.setLayoutParams(lp);
		mDmcThumb.setImageResource(R.drawable.video_controller_full_default);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mDmcThumb.setImageAlpha(TRANSPARENT_DEFAULT_LOGO);
		} else
			mDmcThumb.setAlpha(TRANSPARENT_DEFAULT_LOGO);
	}

	public Handler getHandler() {
		return mHandler;
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_FADE_OUT:
				// Fade-out is ignored in play-to mode, so the remote controls stay visible.
				if (!mPlayToMode)
					hide();
				break;
			case MSG_SHOW_PROGRESS:
				if (!mPlayToMode) {
					refreshPosition(mVideoView.getCurrentPosition(),
							getDuration());
					// The local loop repeats every 500 ms only while the controller is visible and
					// the video plays.
					if (mShowing && mVideoView.isPlaying()) {
						removeMessages(MSG_SHOW_PROGRESS);
						sendMessageDelayed(obtainMessage(MSG_SHOW_PROGRESS), 500);
					}
				} else {
					// In play-to mode the progress message carries a PlayToCallbackInfo from the
					// status callback rather than reading a local player.
					if (null != msg.obj) {
						if (msg.obj instanceof PlayToCallbackInfo) {
							PlayToCallbackInfo info = (PlayToCallbackInfo) msg.obj;
							// Values in seconds become milliseconds: position 12.5 and duration 60
							// become 12500 and 60000.
							refreshPosition(
									(long) (info.position * PROGRESS_MAX_VALUE),
									(long) (info.duration * PROGRESS_MAX_VALUE));
							switch (info.playerState) {
							case 30017:
								mPlayToState = PLAYTO_STATE_PLAY;
								break;
							case 30021:
								mPlayToState = PLAYTO_STATE_STOP;
								break;
							case 30013:
								// playback ended: move on to the next item
								mPlayToState = PLAYTO_STATE_STOP;
								// The early return skips the volume update and the final button
								// refresh for this status.
								setPauseButtonImage();
								next();
								return;
							default:
								break;
							}
							// The bar is updated only on change; loadMedia sets mCurPlaytoVolume
							// to -1 so the first report after a route change always updates it.
							int volume = (int) info.volume;
							if (mCurPlaytoVolume != volume) {
								mCurPlaytoVolume = volume;
								setVolumeButtonImage(mCurPlaytoVolume);
							}
							setPauseButtonImage();
						}
					}
				}
				break;
			case MSG_VOLUME_CHANGE:
				if (!mPlayToMode) {
					// Local volume reports from the receiver update the bar only when they differ
					// from the stored value.
					if (mCurDmpVolume != msg.arg1) {
						mCurDmpVolume = msg.arg1;
						setVolumeButtonImage(mCurDmpVolume);
					}
				}
				break;
			case ImageDLCallback.MSG_IMAGE_LOADED:
				// The downloaded artwork is applied only if the callback and its bitmap are still
				// current and not recycled.
				if (mDmcThumb != null && mCallback != null
						&& mCallback.mBitmap != null
						&& !mCallback.mBitmap.isRecycled()) {
					setDmcThumbImageAndLayout(mCallback.mBitmap);
				}
				break;
			case MSG_QUERY_ACER_MEDIA_SERVER_CONTENT_URL:
				// The object id arrives in msg.obj and is passed to the media server provider's
				// content URL query.
				String objectId = (String) msg.obj;
				AcerDmsProvider.queryAcerMediaServerContentUrl(
						mActivity.getApplicationContext(), objectId);
				break;

			case VideoDefine.MSG_DELETE_VIDEO_COMPLETE: {
				// Reports the deleted URL back to the caller as the activity result before
				// completing, then shows the message id from arg1.
				mProgressDialog.dismiss();
				DlnaVideo video = (DlnaVideo) msg.obj;
				int msgId = msg.arg1;

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("com.galdador.c5video.extra.PLAYER_DELETEDURL", video.getUrl());
				intent.putExtras(bundle);
				mActivity.setResult(Activity.RESULT_OK, intent);
				onCompletion(true);
				Toast.makeText(mActivity, msgId, Toast.LENGTH_SHORT).show();
				break;
			}
			case 6001:
				// Message 6001 with arg1 equal to 3 starts the delete of the current item again.
				if (msg.arg1 == 3) {
					if (mDeleteHandler != null) {
						mDeleteHandler.deleteDlnaVideoItem(mCurrentItem, mSource, (mLaunchFrom == FROM_PHOTO));
					}
				}
				break;
			case 6002: {
				// The unreachable notice is shown only if a wake-up dialog was actually dismissed.
				if (mActivity != null
						&& mActivity.getIoacUtility() != null
						&& mActivity.getIoacUtility().dismissWakeupDialog()) {
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.cloud_pc_unreachable, Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			case 6300: {
				Log.d(TAG, "frag MSG_PSN_CREATED msg.obj = " + msg.obj);
				// msg.obj carries a cloud id; a cloud-source player relaunches the app when it
				// differs from the activity's.
				long cloudId = (Long) msg.obj;
				if (mActivity.getCloudPCId() != cloudId) {
					if (mSource == VideoDefine.CONTENT_TYPE_CLOUD)
						VideoUtils.relaunchAp(mActivity);
				}
				break;
			}
			case 6301: {
				// Message 6301 relaunches the app for cloud-source playback with no id check.
				if (mSource == VideoDefine.CONTENT_TYPE_CLOUD)
					VideoUtils.relaunchAp(mActivity);
				break;
			}
			default:
				break;
			}
		}
	};

	private int mLaunchFrom;
	private AudioManager mAudioManager;

    private class FetchVideoTask extends AsyncTask<Void, Void, List<DlnaVideo>> {
        /**
         * Ids are queried in batches of at most 300 per query.
         */
        private static final int QUERY_COUNT_LIMIT = 300;
        private List<BasePlayToItem> mBasePlayToItems;
        private boolean mIsTerminated = false;

        public FetchVideoTask(List<BasePlayToItem> basePlayToItems) {
            mBasePlayToItems = basePlayToItems;
        	// An empty or null list marks the task terminated from the start, so doInBackground
        	// returns null and onPostExecute does nothing.
        	if (mBasePlayToItems == null || mBasePlayToItems.size() <= 0)
        		mIsTerminated = true;
        }

        public void terminate() {
            mIsTerminated = true;
            // cancel(false) does not interrupt a running query; the flag makes doInBackground and
            // onPostExecute skip their work.
            cancel(false);
        }

        @Override
        protected List<DlnaVideo> doInBackground(Void... params) {
            ArrayList<DlnaVideo> results = null;
            L.i(TAG, "FetchDataTask begin" + this);
            if (mIsTerminated) {
                L.i(TAG, "FetchDataTask end for being terminated: " + this);
            } else {
                results = new ArrayList<DlnaVideo>();
                ArrayList<Long> idList = new ArrayList<Long>();
                Iterator<BasePlayToItem> iter = mBasePlayToItems.iterator();
                int source = 0;
                while(iter.hasNext()){
                	BasePlayToItem item = iter.next();
                	if (item != null) {
                		idList.add(item.mDBid);
                		// Each batch is queried with the source of its last item, so every batch
                		// is assumed to hold one source.
                		source = item.mMediaSource;
                		if (idList.size() >= QUERY_COUNT_LIMIT) {
                			queryVideo(idList, results, source);
                            idList.clear();
                		}
                	}
                }
                    
                // The remainder after the last full batch is queried here, for example 50 ids
                // after two batches of 300 for 650 items.
                if (idList.size() > 0) {
                    queryVideo(idList, results, source);
                }
                L.i(TAG, "FetchDataTask end" + this);
            }
            return results; 
        }

        @Override
        protected void onPostExecute(List<DlnaVideo> result) {
            super.onPostExecute(result);
            // A terminated task, a null result or an empty result leaves the existing playlist and
            // index untouched.
            if (!mIsTerminated && result != null && result.size() > 0) {
                int size = result.size();
                if (mCurrentItem != null) {
                    for (int i = 0; i < size; i++) {
                        DlnaVideo video = result.get(i);
                        if (video != null
                                && TextUtils.isEmpty(video.getUrl()) == false
                                && video.getUrl().equals(mCurrentItem.getUrl())) {
                            // Rows come back ordered by title within each batch, so the current
                            // item is found again by URL to keep playing the same video.
                            mCurrentIndex = i;
                            break;
                        }
                    }
                }
                // The fetched rows replace playlist 1 and its count, after the index has been
                // matched.
                VideoUtils.createVideoPlaylist(mActivity, 1,
                        result.toArray(new DlnaVideo[size]));
                mTotalItemCount = size;
            } else {
                L.i(TAG, "FetchDataTask onPostExecute is skipped" + this);
            }
        }

        private void queryVideo(ArrayList<Long> idList,
                ArrayList<DlnaVideo> result, int source) {
            // Ids of any source other than cloud or local add no rows.
            if (source == VideoDefine.CONTENT_TYPE_CLOUD) {
                queryCloud(idList, result);
            } else if (source == VideoDefine.CONTENT_TYPE_LOCAL) {
                queryLocal(idList, result);
            }
        }

        private void queryCloud(ArrayList<Long> idList,
                List<DlnaVideo> result) {
        	// The cloud device id comes from global preferences, -1 when unset; a null table URI
        	// skips the query.
        	long psnId = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_id", -1L);
    		Uri uri = CloudMediaManager.getMediaTableUri(mActivity, psnId);
        	if (uri != null) {
	            Cursor cursor = null;
	            try {
	                cursor = mActivity.getContentResolver().query(uri,
	                        VideoDefine.mProjection_new_item,
	                        DataManager.genWhereInLong("_id", idList), null,
	                        "LOWER(title) ASC");
	                if (cursor != null && cursor.moveToFirst()) {
	                    do {
	                        DlnaVideo video = DataManager.parseCloudToDlnaVideo(cursor,
	                                String.format("%016x", psnId),
	                                CloudMediaManager.DEFAULT_PROXY_PORT);
	                        if (video != null) {
	                            result.add(video);
	                        }
	                    } while (cursor.moveToNext());
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            } finally {
	                // The cursor is closed in finally so a failed parse or query does not leak it.
	                if (cursor != null && !cursor.isClosed())
	                    cursor.close();
	            }
        	}
        }

        private void queryLocal(ArrayList<Long> idList,
                List<DlnaVideo> result) {
            Cursor cursor = null;
            try {
                // Local rows come from the media store's external video table, matched by _id and
                // sorted by lowercase title.
                cursor = mActivity.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        VideoDefine.LOCAL_ITEM_PROJECTION,
                		DataManager.genWhereInLong("_id", idList), null, "LOWER(title) ASC");
                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            DlnaVideo video = DataManager
                                    .parseLocalToDlnaVideo(cursor);
                            if (video != null) {
                                result.add(video);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }

    };

	/**
	 * Does nothing when the service is not connected or the item is null.
	 */
	private void tryToDoPlayTo(final DlnaVideo lastItem) {
		if (mPlayToService != null && lastItem != null) {
			// Don't update playlist here, just set file
			PlayToItem item = new PlayToItem(2,
					lastItem.getSource(), lastItem.getDbId(),
					lastItem.getTitle(), lastItem.getUrl(),
					lastItem.getObjectId(), lastItem.getProtocolName());
			try {
				mPlayToService.setMedia(item, mDmsUuid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// The thumbnail screen is refreshed after the item is sent, even if sending threw.
			updatePlaytoScreen(lastItem);
		}
	}

	private void updatePlaytoScreen(DlnaVideo playToItem) {
		// update PlayToScreen
		if (mImageDownloader != null) {
			if (mDmcThumb != null && playToItem != null && mPlayToMode) {
				// The previous artwork bitmap is recycled and dropped before a new download
				// starts.
				if (mCallback != null) {
					if (null != mCallback.mBitmap
							&& !mCallback.mBitmap.isRecycled()) {
						mCallback.mBitmap.recycle();
					}
					mCallback = null;
				}
				// The default logo is shown until the new artwork arrives as
				// ImageDLCallback.MSG_IMAGE_LOADED on mHandler.
				setDmcThumbImageAndLayout(R.drawable.video_controller_full_default);
				mCallback = new ImageDLCallback(0, null, 0L, mHandler);
				mCallback.setIgnoreToken(true);

				long id = 0;
				if (mSource == VideoDefine.CONTENT_TYPE_LOCAL && playToItem.getObjectId() != null) {
					// For local items the object id is read as a number and must be numeric, or
					// Long.parseLong throws; other sources pass 0.
					id = Long.parseLong(playToItem.getObjectId());
				}
				mImageDownloader.download(playToItem.getAlbumUrl(),
						playToItem.getObjectId(), id, mCallback,
						VideoUtils.transferImageDownloadSource(mSource));
			}
		}
	}


	private void registerPlayToStatusCallback() {
		if (mPlayToStatusCallback == null && mPlayToService != null) {
			// Service callbacks arrive on binder threads, so each one posts a message to mHandler
			// instead of touching views.
			mPlayToStatusCallback = new IPlayToStatusCallback.Stub() {

				@Override
				public void onStatusChanged(double position, double duration, double volume,
						int playerState) throws RemoteException {
					L.i(TAG, "onStatusChanged position = " + position + " duration = " + duration
							+ " volume = " + volume + " playerState = " + playerState);
					PlayToCallbackInfo info = new PlayToCallbackInfo();
					info.position = position;
					info.duration = duration;
					info.volume = volume;
					info.playerState = playerState;
					// The status becomes a MSG_SHOW_PROGRESS message with the info object, which
					// the handler's play-to branch reads.
					Message msg = mHandler.obtainMessage(MSG_SHOW_PROGRESS, info);
					mHandler.sendMessage(msg);
				}

				@Override
				public void onVolumeChanged(double volume) throws RemoteException {
					// The volume is truncated to an int and carried in arg1.
					Message msg = mHandler.obtainMessage(MSG_VOLUME_CHANGE, (int) volume, 0);
					mHandler.sendMessage(msg);

				}

				@Override
				public void onSetMediaResult(boolean isSuccess) throws RemoteException {
				}
			};
			try {
				mPlayToService.registerPlayToStatusCallback(mPlayToStatusCallback);
			} catch (RemoteException e) {
				// On failure the field is reset so a later call can try registering again.
				mPlayToStatusCallback = null;
				e.printStackTrace();
			}
		}
	}

	private void unregisterPlayToServiceCallback() {
		if (mPlayToService != null && mPlayToStatusCallback != null) {
			try {
				mPlayToService.unregisterPlayToStatusCallback(mPlayToStatusCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else
			L.w(TAG, "unregisterPlayToServiceCallback fail");
		// The field is cleared even if unregistering failed or was skipped.
		mPlayToStatusCallback = null;
	}

	private void registerMediaRouteCallback() {
		if (mMediaRouteCallback == null && mPlayToService != null) {
			mMediaRouteCallback = new IMediaRouteCallback.Stub() {

				@Override
				public void onRouteUnselected(PacrelableRouteInfo route) {
					L.i(TAG, route.getId() + ":" + route.getName());
					mActivity.onRouteUnselected(route);
				}

				@Override
				public void onRouteSelected(PacrelableRouteInfo route) {
					mActivity.onRouteSelected(route);
					// A selected route passes straight to loadMedia, which decides between local
					// and remote playback.
					loadMedia(route);
				}

				private void loadMedia(final PacrelableRouteInfo route) {
					// Posted to mHandler so the view and player changes run on the handler's
					// thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mCurPlaytoVolume = -1;
							int deviceType = route.getRouteType();
							L.i(TAG, route.getId() + ":" + route.getName() + ", deviceType:"
										+ deviceType);
							// route types -1 and -2 play on this device
							if (deviceType != -1 && deviceType != -2) {
								mLastPlayPosition = -1;
								mProgressView.setVisibility(View.GONE);
								// A playing local video is paused and rewound before the item goes
								// to the renderer.
								if (mVideoView.isPlaying()) {
									mVideoView.pause();
									mVideoView.seekTo(0);
									setPauseButtonImage();
								}
								mCurrentItem = VideoUtils.getVideoPlaylistItem(mCurrentIndex, 1);
								if (mCurrentItem != null) {
									mDmcThumb.setVisibility(View.VISIBLE);
									mVideoView.setVisibility(View.INVISIBLE);
									// mPlayToMode is set before tryToDoPlayTo because
									// updatePlaytoScreen loads artwork only in play-to mode.
									mPlayToMode = true;
									tryToDoPlayTo(mCurrentItem);
									// With mPlayToMode already true, the toggle always shows the
									// controller.
									toggleControllerVisibility();
								}
							} else {
								if (mPlayToMode) {
									// Returning from play-to, local playback starts after
									// preparation only if the renderer was playing.
									mUserPause = !(mPlayToState == PLAYTO_STATE_PLAY);
								} else {
									if (mCurrentItem != null
											&& mCurrentItem.getUrl() != null) {
										// Already in local mode with a playable item, nothing is
										// reloaded.
										return;
									}
								}
								mPlayToMode = false;
								mDmcThumb.setVisibility(View.INVISIBLE);
								mVideoView.setVisibility(View.VISIBLE);
								setVolumeButtonImage(mCurDmpVolume);
								// The current item is opened again locally at the same index.
								openPlayer(mCurrentIndex);
							}
						}
					});
				}

				@Override
				public void onRouteRemoved(PacrelableRouteInfo route) {
					mActivity.onRouteRemoved(route);
				}

				@Override
				public void onRouteChanged(PacrelableRouteInfo route) {
					mActivity.onRouteChanged(route);
				}

				@Override
				public void onRouteAdded(PacrelableRouteInfo route) {
					mActivity.onRouteAdded(route);
				}

				@Override
				public void onGetRouteListFromService(List<PacrelableRouteInfo> routeInfos)
						throws RemoteException {
					mActivity.onGetRouteListFromServiced(routeInfos, mHandler);
					// Once the route list arrives, media is loaded for the route the activity has
					// selected.
					loadMedia(mActivity.getSelectedRoute());
				}
			};
			try {
				mPlayToService.registerMediaRouteCallback(mMediaRouteCallback);
				// After registering, the service is asked to update its route information.
				mPlayToService.updateRouteInfo();

			} catch (RemoteException e) {
				mMediaRouteCallback = null;
				e.printStackTrace();
			}
		}
	}

	private void unregisterMediaRouteCallback() {
		if (mPlayToService != null && mMediaRouteCallback != null) {
			try {
				mPlayToService.unregisterMediaRouteCallback(mMediaRouteCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else
			L.w(TAG, "unregisterMediaRouteCallback fail");
		mMediaRouteCallback = null;
	}

	public void onSelectedRouteId(String targetId) {
		if (mPlayToService != null) {
			try {
				mPlayToService.setSelectedRouteId(targetId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void changeMediaCallbackMode(int mode) {
		if (mPlayToService != null) {
			try {
				mPlayToService.changeMediaRouteCallbackMode(mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// ------------------------------------------------------------------------
	private class PlayToCallbackInfo {
		/**
		 * Values from the status callback; the handler multiplies position and duration by 1000 to
		 * get milliseconds.
		 */
		public double position;
		public double duration;
		public double volume;
		public int playerState;
	}

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			Log.i(TAG, "Audio focus change: " + focusChange);
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				L.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			// Any kind of focus loss pauses local playback without setting mUserPause, so a later
			// onPrepared may still start playback.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				L.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
				// audio focus lost, force pause it
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
				}
				setPauseButtonImage();
				break;
			default:
				break;
			}
		}
	};

	// ------------------------------------------------------------------------
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			int btStatus;
			Log.d(TAG, "BroadcastReceiver intent.getAction() = " + action);
			if (action
					.equals("android.media.VOLUME_CHANGED_ACTION")) {
				// Only music stream volume changes are forwarded; other streams are ignored.
				int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
				if (streamType == AudioManager.STREAM_MUSIC) {
					int volume = intent.getIntExtra(
							"android.media.EXTRA_VOLUME_STREAM_VALUE", 7);

					Message msg = mHandler.obtainMessage(MSG_VOLUME_CHANGE);
					msg.arg1 = volume;
					// A pending volume message is replaced, so a burst of changes applies only the
					// latest value.
					mHandler.removeMessages(MSG_VOLUME_CHANGE);
					mHandler.sendMessage(msg);
				}
			} else if (action.equals("com.galdador.android.clearfi.media.mediakey")) {
				// Get the "real" keyCode field from the Intent
				int KeyEventCode = intent.getIntExtra("android.intent.extra.KEY_EVENT", -1);
				Log.d(TAG, "KeyEventCode = " + KeyEventCode);
				// Media keys map to the same helpers as the on-screen buttons; unlisted keys are
				// ignored.
				switch (KeyEventCode) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					doPauseResume();
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					next();
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					prev();
					break;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					rewind();
					break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					fastforward();
					break;
				}
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// A missing state extra counts as disconnected.
				int headsetState = intent.getIntExtra("state", BT_STATE_DISCONNECTED);

				Log.d(TAG, "Intent.ACTION_HEADSET_PLUG state = "
						+ headsetState + " mPlaybackState = " + mPlayToState);
				if ((headsetState == BT_STATE_DISCONNECTED)
						&& mVideoView.isPlaying()) {
					// Unplugging in the first second of playback does not pause.
					if (mVideoView.getCurrentPosition() <= 1000)
						return;
					doPauseResume();
				}
			} else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
				btStatus = intent.getIntExtra(
						"android.bluetooth.profile.extra.STATE", Integer.MIN_VALUE);
				L.i(TAG, "BluetoothHeadset state: " + btStatus);
				// Bluetooth audio disconnecting or disconnected pauses playing video, with the
				// same one-second exception.
				if ((btStatus == BluetoothProfile.STATE_DISCONNECTING || btStatus == BluetoothProfile.STATE_DISCONNECTED) && mVideoView.isPlaying()) {
					if (mVideoView.getCurrentPosition() <= 1000)
						return;
					doPauseResume();
				}
			} else if (action.equals(ACTION_PAUSE_PLAYBACK)) {
				// An outside pause request acts only when the video is playing, since
				// doPauseResume would otherwise start it.
				if (mVideoView.isPlaying()) {
					doPauseResume();
				}
			} else if (action.equals(BT_HEADSET_CHANGED)) {
				btStatus = intent.getIntExtra(BT_HEADSET_EXTRA_STATE,
						Integer.MIN_VALUE);
				if (btStatus == BT_STATE_DISCONNECTED) {
					if (mVideoView.isPlaying()) {
						if (mVideoView.getCurrentPosition() <= 1000)
							return;
						doPauseResume();
					}
				}
			} else if(action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) && Sys.isTablet(mActivity)) {
                // On tablets, silent or vibrate ringer modes are switched back to normal.
                Bundle extra = intent.getExtras();
                int mode = extra.getInt(AudioManager.EXTRA_RINGER_MODE);
                L.i(TAG, "Receive AudioManager.RINGER_MODE_CHANGED_ACTION;"
                        + " Ringer mode: " + mode);
                if (mode == AudioManager.RINGER_MODE_SILENT
                        || mode == AudioManager.RINGER_MODE_VIBRATE) {
                    StreamVolMgr.setRingerMode(mActivity, AudioManager.RINGER_MODE_NORMAL);
                }
                // Any ringer change on tablets clears mute and enables the volume bar again.
                if (mMute) {
                    mMute = false;
                    mVolumeBar.setEnabled(true);
                }
            }
		}
	};

	public void onSaveInstanceState(Bundle outState) {
		// Only local playback is saved; the bundle is cleared first, and onCreate reads both
		// values back.
		if (outState != null && mVideoView != null && !mPlayToMode) {
			outState.clear();
			int position = mVideoView.getCurrentPosition();
			L.i(TAG, "onSaveInstanceState, playing pos: " + position + " index: " + mCurrentIndex);
			outState.putInt(EXTRA_LAST_PLAYING_PROGRESS_POS, position);
			outState.putInt(EXTRA_LAST_PLAYING_INDEX, mCurrentIndex);
		}
	}
}
