/*
 * Hosts the video browser screen and ties the cloud client, the DLNA service, the play-to route
 * service and a set of broadcast receivers to the fragment shown in the details pane. onCreate
 * builds the views and the receivers that live until onDestroy. onStart binds the DLNA service,
 * launches the video list and registers the receivers that onStop removes again. onResume checks
 * sign-in and starts SDK initialisation, whose success listener creates the event queue, checks
 * for app updates and looks up the cloud PC id. Service callbacks and broadcasts are turned into
 * messages for mFragHandler, the handler registered by the top fragment, while mCloudPCId and
 * mHasAccount are shared state that many of these paths read and rewrite.
 */
package com.galdador.c5video.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.igware.Utils;
import com.galdador.c5video.R;
import com.galdador.c5video.frag.DmsListFrag;
import com.galdador.c5video.frag.SearchResultFrag;
import com.galdador.c5video.frag.VideoListFrag;
import com.galdador.c5video.service.IMediaRouteCallback;
import com.galdador.c5video.service.IPlayToService;
import com.galdador.c5video.service.PlayToService;
import com.galdador.c5video.ui.component.TerminationNoticeActivity;
import com.galdador.c5video.utility.AccountUtils;
import com.galdador.c5video.utility.ActionBarHandler;
import com.galdador.c5video.utility.VideoDefine;
import com.galdador.c5video.utility.VideoUtils;
import com.galdador.cloudbaselib.activity.AccountConfirmActivity;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.component.downloader.DownloadStorageHandler;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.ioac.IoacUtility;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.activity.TransmissionFragActivity;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;
import com.galdador.cloudmediacorelib.receiver.TransmissionCountReceiver;
import com.galdador.cloudmediacorelib.service.DlnaServiceWrapper;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;
import com.galdador.cloudmediacorelib.ui.DLNAPopupWindow;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;
import com.galdador.cloudmediacorelib.utility.DlnaInterfaceResultReceiver;
import com.galdador.cloudmediacorelib.utility.NewVersionRemindorReceiver;
import com.galdador.cloudmediacorelib.utility.Product;

import igware.protobuf.RpcLayerException;
import igware.vplex.pb.VsDirectoryServiceTypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * VideoBrowserFragMainActivity
 */
public class MainActivity extends PlayToBaseFragActivity {
    private static final String TAG = "VideoBrowserFragMainActivity";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the welcome page, settings
     * dashboard, sign-in flow and account confirmation apart by these values.
     */
    public static final int REQUEST_SHOW_WELCOME_PAGE = 700;
    public static final int REQUEST_CODE_SETTINGS_ACTIVITY = 701;
    public static final int REQUEST_CODE_CCM_SIGN_IN = 702;
    public static final int REQUEST_ACCOUNT_CONFIRM = 703;
    /**
     * Values accepted by showBanner's switch; any other type skips the switch but still makes the
     * banner visible with whatever icon and text it already had.
     */
    public static final int BANNER_TYPE_NO_CLOUD_PC = 1;
    public static final int BANNER_TYPE_TERMINATION = 2;

    // Fragment ids
    private static final int FRAG_MY_VIDEO = 0;
    /**
     * Together with FRAG_MY_VIDEO this is a fragment id, but launchFragment only builds a fragment
     * for FRAG_MY_VIDEO.
     */
    private static final int FRAG_HOMESHARED = 1;
    /**
     * Created in onCreate from the cloud client and mHandler; it shows and dismisses the wake-up
     * dialog, runs the network check, and its timer is cancelled when the cloud PC state broadcast
     * reports state 2.
     */
    private IoacUtility mIoacUtility;
    /**
     * Id of the last fragment passed to launchFragment; onSaveInstanceState writes it into the
     * saved bundle.
     */
    private int mCurrentFid = 0;
    /**
     * True once initialStart found external storage and launched the first fragment; MediaReceiver
     * reads it to decide between running initialStart again and notifying the fragment already on
     * top.
     */
    private boolean mIsStartFirstFrag = false;
    /**
     * Built once by launchFragment and then reused; onActivityResult forwards results with request
     * code 0 to it.
     */
    private VideoListFrag mVideoListFrag = null;
    /**
     * Sign-in state, re-read in every onStart and set to true by successful welcome, sign-in or
     * confirmation results; onResume's check, the drawer and the account-change receiver all
     * branch on it.
     */
    private boolean mHasAccount;

    // Process broadcast receivers
    private VideoBroadcastReceiver mVideoReceiver;
    private CloudPCStateReceiver mCloudPCStateReceiver;
    private NewVersionRemindorReceiver mNewVersionRemindorReceiver;
    private PSNStatusReceiver mPSNReceiver;
    private TransmissionCountReceiver mTransmissionCountReceiver;
    public static final String CLOUD_ADDITION_SELECTION_HIDE_ONLINE = "status = 8";
    /**
     * Paired by getCloudFormattedDate: this pattern parses the 14-character compact stamp,
     * DATE_FORMAT renders the result with a space and colons; both take the default locale when
     * the class loads.
     */
    public static final SimpleDateFormat DATE_FORMAT_CLOUD = new SimpleDateFormat("yyyyMMddHHmmss",
            Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd HH:mm:ss",
            Locale.getDefault());
    /**
     * Static, so it is shared by all instances; onCreate assigns it before super.onCreate runs.
     */
    public static boolean sIsTablet = false;
    /**
     * Static default preferences assigned in onCreate; the media reject flag and the new-version
     * reminder check read and write through it, so onCreate must have run first.
     */
    public static SharedPreferences mSharedPreferences = null;
    /**
     * Created and acquired in each onStart and released in onStop, so every start pairs with one
     * release.
     */
    private WifiManager.MulticastLock mMulticastLock;
    public static boolean sHideOnlineContent = false;
    /**
     * When onDestroy brings this back to zero the global top fragment reference is cleared.
     */
    public static int sLaunchReferenceCount = 0;        // Indicate activity reference count
    /**
     * Counts search fragments launched; launchSearchFrag passes sSearchCount < 2 to
     * switchFragment, so the first launch (count 1) passes true and later ones (2, 3, ...) pass
     * false until back on a search result or onDestroy resets it to 0.
     */
    public static int sSearchCount = 0;

    /**
     * Set by the connection returned from getBgpServiceConnection and cleared on disconnect or by
     * unregisterMediaRouteCallback; every route call checks it for null first.
     */
    private IPlayToService mPlayToService;
    /**
     * Non-null only while the callback is registered with mPlayToService, which is what
     * registerMediaRouteCallback tests before building a new one.
     */
    private IMediaRouteCallback mMediaRouteCallback;
    private ServiceConnection mServiceConnection;

    /**
     * Obtained in onCreate and cleared in onDestroy; onStop, the SDK init listener,
     * getProxyAgentPort and the portal login all call into it.
     */
    private CcdiClient mCcdiClient = null;
    private MediaReceiver mMediaReceiver;
    /**
     * Binding token from initialStart; onStop unbinds with it and sets it back to null.
     */
    private DlnaServiceWrapper.ServiceToken mToken;
    /**
     * Set when the DLNA service connects and cleared on disconnect or in onStop;
     * forceAddAcerMediaServer waits for it by re-posting 7004.
     */
    private IDlnaService mDlnaService = null;

    /**
     * -1 means no cloud PC is known. It is loaded from global preferences in onCreate and
     * rewritten by handler messages 6300 and 6301, checkCloudPcIdChange and the storage lookup
     * thread; it picks the cloud media table and the no-content message.
     */
    private long mCloudPCId = -1;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Handler registered by the current top fragment through setTopFragHandler; nearly every event
     * reaches the fragments through it, and since it can be null every send checks it first.
     */
    private Handler mFragHandler = null;
    private View mNoSdcardWrapper = null;
    private View mNoContentWrapper;
    private View mNoQueueItemWrapper;

    private DlnaInterfaceResultReceiver mDlnaInterfaceResultReceiver = null;

    /**
     * Only removed from mHandler in onStop; the handler's switch has no case for it.
     */
    private static final int MSG_CCD_INITIATION_FINISH = 1;

    /**
     * Set when handler case 7002 starts the media server from here; onDestroy then stops that
     * server again.
     */
    private boolean mIsDMSDisable = false;
    /**
     * Together with mIsShowingSubtitle, the last arguments given to setNoContentTxt, kept so the
     * cloud PC lookup thread can redraw the same state once an id is found.
     */
    private boolean mIsShowingNoContent;
    private boolean mIsShowingSubtitle;
    /**
     * Step counter for checkNetworkAndIOAC; it only moves when mUseFakeIoac is true and is reset
     * to 0 on the real-check branch.
     */
    private int mFakeIoac = 0;
    private boolean mUseFakeIoac = false;
    /**
     * Its receivers follow onStart and onStop, and onResume asks it to check whether external
     * storage changed.
     */
    private DownloadStorageHandler mDownloadStorageHandler;
    /**
     * Cache for getCloudMediaUri; the account-change receiver nulls it so the next call rebuilds
     * it.
     */
    private Uri mCloudMediaUri;
    private ActionBarHandler mActionBarHandler = null;
    /**
     * Built in onCreate with the action bar height in pixels and shared with mActionBarHandler;
     * getPullToRefreshAttacher hands it to fragments.
     */
    private uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher mPullToRefreshAttacher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, the step where the support fragment manager restores saved
        // fragments; the same call is repeated after the cloud client is obtained.
        FragComponent.cleanObsoleteFragment(getSupportFragmentManager(), this);
        // Assigned before super.onCreate so it is already set when anything inside the base
        // onCreate reads it.
        sIsTablet = Sys.isTablet(this);
        super.onCreate(savedInstanceState);
        setTheme(R.style.MyThemeActionBar);
        setContentView(R.layout.main_page);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The cache is emptied and refilled on a worker thread; because getExtCameraBucketIds is
        // synchronized, a UI-thread caller either waits for the thread's result or computes it
        // itself.
        mExtCameraBucketIds = null;
        new Thread() {
            @Override
            public void run() {
                getExtCameraBucketIds();
            }
        }.start();

        // The DLNA result receiver is registered only when the media server package is installed;
        // its results go to mHandler, whose case 7002 either starts the server or forces it into
        // discovery.
        if (AcerDmsProvider.isAcerMediaServerInstalled(getApplicationContext())) {
            mDlnaInterfaceResultReceiver = new DlnaInterfaceResultReceiver();
            mDlnaInterfaceResultReceiver.setHandler(mHandler);
            registerReceiver(mDlnaInterfaceResultReceiver, mDlnaInterfaceResultReceiver.getIntentFilter());
            AcerDmsProvider.checkAcerMediaServer(getApplicationContext());
        }

        // These two receivers stay registered from onCreate to onDestroy, unlike those registered
        // in onStart, so they keep working while the activity is stopped.
        registerCloudPCStateReceiver();
        registerTransmissionCountReceiver();

        mNoContentWrapper = findViewById(R.id.no_content_wrapper);
        mNoQueueItemWrapper = findViewById(R.id.no_queue_item_wrapper);
        mNoSdcardWrapper = findViewById(R.id.no_sdcard_wrapper);
        // Returning true consumes every touch, so views under the no-storage overlay do not react
        // while it is shown.
        mNoSdcardWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mCcdiClient = getCcdiClient();
        FragComponent.cleanObsoleteFragment(getSupportFragmentManager(), this);

        // The -1 default leaves mCloudPCId at its "no cloud PC" value when nothing is stored.
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(
                                this,
                                "cloud_pc_device_id",
                                -1L);
        // Needs mCcdiClient, so it must follow getCcdiClient above.
        mIoacUtility = new IoacUtility(this, mCcdiClient, mHandler);

        Sys.startCleanUpService(
                this, "com.galdador.c5video.cleanupservice", getPackageName());

        sLaunchReferenceCount++;
        mActionBarHandler = new ActionBarHandler(this);
        // The attacher is sized from the theme's action bar height; mDrawerToggle is then taken
        // from the same handler that holds this attacher.
        mPullToRefreshAttacher = Sys.getPullToRefreshAttacher(this, getActionBarHeight());
        mActionBarHandler.setPullToRefreshAttacher(mPullToRefreshAttacher);
        mDrawerToggle = mActionBarHandler.getDrawerToggle();
        mDownloadStorageHandler = new DownloadStorageHandler(this, mHandler);
    }

    /**
     * Both fields are cleared whether or not the remote unregister succeeded, so after a later
     * rebind registerMediaRouteCallback sees null and registers a fresh callback.
     */
    private void unregisterMediaRouteCallback() {
        if ((mPlayToService != null) &&
                (mMediaRouteCallback != null)) {
            try {
                mPlayToService.unregisterMediaRouteCallback(mMediaRouteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            L.w(TAG, "unregisterMediaRouteCallback fail");
        }
        mMediaRouteCallback = null;
        mPlayToService = null;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        mExtCameraBucketIds = null;
        new Thread() {
            @Override
            public void run() {
                getExtCameraBucketIds();
            }
        }.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // The fragment id is stored under this key before the base class saves its own state.
            outState.putInt("com.galdador.c5video.extra.CURRENT_FRAGID", mCurrentFid);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // The SDK init listener is set before super.onStart so mSDKIniListener is in place before
        // the base start logic runs.
        setSDKInitListener(mSDKIniListener);
        super.onStart();
        // A new multicast lock is made on every start; onStop releases it, so acquire and release
        // stay balanced per start.
        WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wm.createMulticastLock(TAG);
        mMulticastLock.acquire();
        // Binds the DLNA service and shows the first fragment, or shows the no-storage overlay
        // when external storage is missing.
        initialStart();
        // The null check prevents a second registration; onStop unregisters and nulls the receiver
        // so the next start registers again.
        if (mVideoReceiver == null) {
            mVideoReceiver = new VideoBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.c5video.action.ACTION_MEDIA_SYNC_COMPLETE");
            filter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
            registerReceiver(mVideoReceiver, filter);
        }

        // The reminder receiver and the database update are started only when the shared check
        // asks for them.
        if (Sys.checkNeedRegisterNewVersionReminderReceiver(this, mSharedPreferences)) {
            registerNewVersionRemindorReceiver();
            Sys.triggerDbUpdate(this, mSharedPreferences);
        }

        if (mPSNReceiver == null) {
            mPSNReceiver = new PSNStatusReceiver();
            mPSNReceiver.setHandler(mHandler);
            registerReceiver(mPSNReceiver, mPSNReceiver.getIntentFilter());
        }

        mDownloadStorageHandler.registerReceivers();
        registerMediaScannerEventReceiver();
        // Refreshed here so checkIsSignInAcerCloud in onResume works with the current sign-in
        // state.
        mHasAccount = Sys.isSignedInAcerCloud(this);

        // Does nothing until the play-to service is connected; if it connects later, the
        // connection callback registers instead.
        registerMediaRouteCallback();

        // The drawer title becomes the first cloud account's name, or null when there are no
        // accounts.
        if (mActionBarHandler != null) {
            Account[] accounts = AccountUtils.getAcerCloudAccounts(this);
            if (accounts.length > 0) {
                mActionBarHandler.setDrawerTitle(accounts[0].name);
            } else {
                mActionBarHandler.setDrawerTitle(null);
            }
        }
    }

    /**
     * Called from onStart and again by MediaReceiver after a scan completes on a start that found
     * no storage; with storage it binds the DLNA service and launches the video list, without it
     * it notifies the download manager and shows the overlay.
     */
    private void initialStart() {
        if (Sys.isExternalStorageAvailable()) {
            hideNoSdcardWrapper();
            mIsStartFirstFrag = true;
            // The bind happens before the fragment launch; a null token is only logged, and onStop
            // unbinds whatever token is stored.
            mToken = DlnaServiceWrapper.bindToService(MainActivity.this, mDlnaServiceConnection);
            launchFragment(FRAG_MY_VIDEO, 1);
            if (mToken == null) {
                Log.e(TAG, "onStart() null Token returned from bindToService()");
            }
        } else {
            mIsStartFirstFrag = false;
            DownloadManager dm = new DownloadManager(this);
            dm.actionSdcardRemoved();
            showNoSdcardWrapper();
        }

    }

    /**
     * Builds the action bar handler only when it does not exist yet, wiring the same attacher and
     * drawer toggle as onCreate.
     */
    private void initialActionBar() {
        if (mActionBarHandler == null) {
            mActionBarHandler = new ActionBarHandler(this);
            mActionBarHandler.setPullToRefreshAttacher(mPullToRefreshAttacher);
            mDrawerToggle = mActionBarHandler.getDrawerToggle();
        }
    }

    /**
     *  Get ActionBar handler
     */
    public ActionBarHandler getActionBarHandler() {
        return mActionBarHandler;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Sys.checkPortalAvailable(this);
        checkIsSignInAcerCloud();
        mDownloadStorageHandler.checkExternalStorageChanged();
    }

    @Override
    public void onStop() {
        if (mVideoReceiver != null) {
            unregisterReceiver(mVideoReceiver);
            mVideoReceiver = null;
        }

        unregisterNewVersionRemindorReceiver();
        unregisterMediaScannerEventReceiver();
        mDownloadStorageHandler.unregisterReceivers();

        if (mPSNReceiver != null) {
            unregisterReceiver(mPSNReceiver);
            mPSNReceiver = null;
        }

        // Messages 6000 to 6002 come from the wake-up flow; removing them keeps their dialogs and
        // toasts from appearing after the activity has stopped.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_CCD_INITIATION_FINISH);
            mHandler.removeMessages(6000);
            mHandler.removeMessages(6001);
            mHandler.removeMessages(6002);
        }

        try {
            // The callback is removed while mDlnaService is still set, because it is nulled right
            // after the unbind below.
            if ((mDlnaService != null) && (mDlnaCallback != null)) {
                mDlnaService.unregisterCallback(mDlnaCallback);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        if (mMulticastLock != null) {
            mMulticastLock.release();
        }

        // Unbinding with the token and clearing both fields makes the next initialStart bind from
        // scratch.
        DlnaServiceWrapper.unbindFromService(mToken);
        mToken = null;
        mDlnaService = null;

        unregisterMediaRouteCallback();

        // Only a bound client has an event queue to destroy; each client exception is printed and
        // the rest of onStop continues.
        try {
            if (mCcdiClient.isBound()) {
                mCcdiClient.destroyEvevtQueue(mOnCcdiClientEventCallbackListener);
            }
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        } catch (RpcLayerException e) {
            e.printStackTrace();
        }

        super.onStop();
        // Reset after the stop so SDK initialisation in the next start may again retry once after
        // a timeout.
        mIsInitSDKTimeout = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the increment in onCreate; the top fragment reference is global, so it is
        // cleared only when no instance is left.
        sLaunchReferenceCount--;
        mCloudPCId = -1;
        mCcdiClient = null;
        sHideOnlineContent = false;
        DLNAPopupWindow.initSelectedBtn();

        if (sLaunchReferenceCount == 0) {
            FragComponent.setTopFragment(null);
        }
        // Stops the media server only when handler case 7002 started it from this activity.
        if (mIsDMSDisable) {
            // Stop ACM service
            AcerDmsProvider.stopAcerMediaServer(getApplicationContext());
        }

        // These receivers were registered in onCreate, so they are removed here rather than in
        // onStop.
        unregisterCloudPCStateReceiver();
        unregisterDlnaInterfaceResultReceiver();
        unregisterTransmissionCountReceiver();
        sSearchCount = 0;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHOW_WELCOME_PAGE) {
            // Result 195 stores "sign in later", which makes startWelcomeActivity skip the welcome
            // page next time; RESULT_OK and 194 both count as signed in.
            if (resultCode == 196) {
                finish();
            } else if (resultCode == 195) {
                Sys.setSignInLater(getApplicationContext(), true);
            } else if (resultCode == RESULT_OK) {
                mHasAccount = true;
            } else if (resultCode == 194) {
                mHasAccount = true;
            }
        } else if (requestCode == REQUEST_CODE_SETTINGS_ACTIVITY) {
            // Result 1 starts login in mode 0 and result 2 in mode 1, both under
            // REQUEST_CODE_CCM_SIGN_IN; any other result is only logged.
            switch (resultCode) {
                case 1:
                    AccountUtils.login(this, REQUEST_CODE_CCM_SIGN_IN, 0);
                    break;
                case 2:
                    AccountUtils.login(this, REQUEST_CODE_CCM_SIGN_IN, 1);
                    break;
                default:
                    Log.e(TAG, "Error in REQUEST_CODE_SETTINGS_ACTIVITY");
                    break;
            }
        } else if (requestCode == REQUEST_CODE_CCM_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                mHasAccount = true;
            }
        } else if (requestCode == REQUEST_ACCOUNT_CONFIRM) {
            if (resultCode == AccountConfirmActivity.RESULT_YES) {
                mHasAccount = true;
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 0 && mVideoListFrag != null) {
            mVideoListFrag.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Media eject, mount and scanner broadcasts carry file URIs, so the filter needs the "file"
     * data scheme or these intents would not match it.
     */
    private void registerMediaScannerEventReceiver() {
        if (mMediaReceiver == null) {
            mMediaReceiver = new MediaReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addDataScheme("file");
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addDataScheme("file");
            registerReceiver(mMediaReceiver, filter);
        }
    }

    private void registerNewVersionRemindorReceiver() {
        // Registered only when onStart's version check asks for it, and removed in onStop.
        if (mNewVersionRemindorReceiver == null) {
            mNewVersionRemindorReceiver = new NewVersionRemindorReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.c5video.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_VIDEO");
            registerReceiver(mNewVersionRemindorReceiver, filter);
        }
    }

    private void unregisterNewVersionRemindorReceiver() {
        if (mNewVersionRemindorReceiver != null) {
            unregisterReceiver(mNewVersionRemindorReceiver);
            mNewVersionRemindorReceiver = null;
        }
    }

    private void unregisterMediaScannerEventReceiver() {
        if (mMediaReceiver != null) {
            unregisterReceiver(mMediaReceiver);
            mMediaReceiver = null;
        }
    }

    /**
     * Payload of message 4002; errCode carries a status command number rather than a raw error,
     * and uuid names the renderer.
     */
    private class DmrStatusData {
        String uuid;
        int errCode;
    }

    /**
     * When the DLNA service is not bound yet the call is retried through message 7004 after 50 ms,
     * which calls this method again, so it repeats until the service connects.
     */
    private void forceAddAcerMediaServer() {
        if (mDlnaService != null) {

            String dmsUuid = AcerDmsProvider.getAcerMediaServerUuid(this);
            try {
                // The server description location passed to the service is built from the device's
                // current local IP address and port 5001.
                String localIP = Sys.getLocalIpAddress(this);
                mDlnaService.forceAcerMediaServerBeSearched(
                        "http://" + localIP + ":5001/description/fetch", dmsUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            mHandler.sendEmptyMessageDelayed(7004, 50);
        }
    }

    /**
     * Calls arrive on a binder thread, so each one is turned into a message for mFragHandler and
     * the fragment handles it on its own thread.
     */
    private IDlnaServiceCallback mDlnaCallback = new IDlnaServiceCallback.Stub() {

        @Override
        public void devNotifyReceived(int command, int total, int errCode) {
            Log.i(TAG, "devNotifyReceived cmd = " + command + " total = " + total);
            // Commands 10000 and 10001 both cancel a pending 4001 and send 4003; other commands
            // are only logged.
            switch (command) {
                case 10000:
                case 10001:
                    if (mFragHandler != null) {
                        mFragHandler.removeMessages(4001);
                        mFragHandler.sendEmptyMessage(4003);
                    }
                    break;
            }
        }

        @Override
        public void dmsActionPerformed(int command, int total, int tableId, String uuid, int errCode) {
            Log.i(TAG, "DMS action cmd = " + command + " total = "
                    + total);
            if (mFragHandler != null) {
                // Commands 20000 and 21001 send 4008 with total and table id; 20001 sends 4007
                // with total; 22001 sends 4010 with arg1 1, or 0 when errCode is 40007.
                if ((command == 20000) || (command == 21001)) {

                    mFragHandler.sendMessage(mFragHandler.obtainMessage(4008, total, tableId));

                } else if (command == 20001) {

                    mFragHandler.sendMessage(mFragHandler.obtainMessage(4007, total, 0));

                } else if (command == 22001) {
                    Message msg = mFragHandler.obtainMessage(4010, 1, 0);
                    if (errCode == 40007) {
                        Log.w(TAG, "update album picture failure");
                        msg.arg1 = 0;
                    }
                    mFragHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void dmrActionPerformed(int command, String uuid, int errCode) {
            Log.i(TAG, "DMR action cmd = " + command + " uuid = "
                    + uuid + " errcode = " + errCode);
            if (mFragHandler != null) {
                // Codes above 40000 are only logged. Otherwise the code maps to 30024 + code: 1
                // gives 30025, 4 gives 30028, and any other code such as 0 or 7 becomes -1, giving
                // 30023.
                if (command == 30023) {
                    if (errCode <= 40000) {
                        Message msg = mFragHandler.obtainMessage(4002);
                        // Status codes 1 and 4 are mapped onto the status commands that start at 30024,
                        // every other code is reported as 30023.
                        if (errCode != 1 && errCode != 4) {
                            errCode = -1;
                        }
                        msg.obj = new DmrStatusData();
                        ((DmrStatusData) msg.obj).errCode = errCode + 30024;
                        ((DmrStatusData) msg.obj).uuid = uuid;
                        mFragHandler.sendMessage(msg);
                    } else {
                        Log.w(TAG, "Getting DMR status error");
                    }
                } else if (command >= 30024
                        && command <= 30030) {
                    Log.e(TAG, "update status");
                    Message msg = mFragHandler.obtainMessage(4002);
                    msg.obj = new DmrStatusData();
                    ((DmrStatusData) msg.obj).errCode = command;
                    ((DmrStatusData) msg.obj).uuid = uuid;
                    mFragHandler.sendMessage(msg);
                }
            } else {
                Log.e(TAG, "dmrActionPerformed() error, mFragHandler is null");
            }
        }
    };

    private ServiceConnection mDlnaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder service) {
            // The callback is registered straight after binding; if that fails the method returns
            // without notifying the fragment.
            mDlnaService = IDlnaService.Stub.asInterface(service);
            try {
                mDlnaService.registerCallback(mDlnaCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "callback register fail" + e.toString());
                return;
            }

            if (mFragHandler != null) {
                // Message 4006 tells the top fragment that the DLNA service can now be used.
                mFragHandler.sendEmptyMessage(4006);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service object is dropped even when unregistering fails, so
            // isDlnaServiceConnected reports false afterwards.
            try {
                if ((mDlnaCallback != null) && (mDlnaService != null)) {
                    mDlnaService.unregisterCallback(mDlnaCallback);
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
            mDlnaService = null;
        }
    };

    public void enterTransmissionActivity() {
        Bundle bundle = new Bundle();
        // Opens the transmission screen with direction extra 1.
        bundle.putInt("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 1);
        Intent transIntent = new Intent();
        transIntent.putExtras(bundle);
        transIntent.setClass(this, TransmissionFragActivity.class);
        startActivity(transIntent);
    }

    /**
     * Compares the cached id with the one stored in global preferences and adopts the stored one;
     * for example cached -1 and stored 42 returns true and leaves 42 cached, and a second call
     * then returns false.
     */
    public boolean checkCloudPcIdChange() {
        boolean changed = false;
        long globalCloudPCId = Sys.getCloudPCInfoInGlobalSP(
                this,
                "cloud_pc_device_id",
                -1L);
        if (mCloudPCId != globalCloudPCId) {
            Log.d(TAG, "cloudPCId change of invalid: globalCloudPCId = "
                    + globalCloudPCId + " mCloudPCId = " + mCloudPCId);
            mCloudPCId = globalCloudPCId;
            changed = true;
        }
        return changed;
    }

    /**
     * Both actions end up as message 6200 to the top fragment; the connection-state action may
     * also cancel the wake-up timer first.
     */
    private void registerCloudPCStateReceiver() {
        if (mCloudPCStateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED");
            filter.addAction("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED");
            mCloudPCStateReceiver = new CloudPCStateReceiver();
            registerReceiver(mCloudPCStateReceiver, filter);
        }
    }

    private void unregisterCloudPCStateReceiver() {
        if (mCloudPCStateReceiver != null) {
            unregisterReceiver(mCloudPCStateReceiver);
            mCloudPCStateReceiver = null;
        }
    }

    /**
     * Uses filter variant 1 of the receiver and delivers to mHandler, where case 7104 updates the
     * transmission count in the action bar.
     */
    private void registerTransmissionCountReceiver() {
        if (mTransmissionCountReceiver == null) {
            mTransmissionCountReceiver = new TransmissionCountReceiver();
            mTransmissionCountReceiver.setHandler(mHandler);
            registerReceiver(mTransmissionCountReceiver,
                    mTransmissionCountReceiver.getIntentFilter(1));
        }
    }

    private void unregisterTransmissionCountReceiver() {
        if (mTransmissionCountReceiver != null) {
            unregisterReceiver(mTransmissionCountReceiver);
            mTransmissionCountReceiver = null;
        }
    }

    /**
     * Records the id, but only FRAG_MY_VIDEO builds a fragment, and only once, so later calls
     * reuse the existing video list.
     */
    private void launchFragment(int fid, int operation) {

        mCurrentFid = fid;

        if ((fid == FRAG_MY_VIDEO)
                && (mVideoListFrag == null)) {
            mVideoListFrag = new VideoListFrag();
            FragComponent.setFragment(R.id.details, mVideoListFrag, 2, this);
        }
    }

    /**
     * Returns the wrapper's View visibility constant, or -1 when the layout has no no-content
     * wrapper.
     */
    public int getNoContentTxtStatus() {
        return (mNoContentWrapper != null) ?
                            mNoContentWrapper.getVisibility() : -1;
    }

    /**
     * The two-argument version writes the default title first; this overload then replaces it with
     * titleString, and only when showing.
     */
    public void setNoContentTxt(boolean show, boolean showSubtitle, int titleString) {
        if (mNoContentWrapper != null) {
            setNoContentTxt(show, showSubtitle);
            if (show) {
                TextView textview = (TextView) findViewById(R.id.id_no_video_title);
                textview.setText(titleString);
            }
        }
    }

    /**
     * The flags are stored even when the wrapper is missing, so a later redraw with the saved
     * values still has them.
     */
    public void setNoContentTxt(boolean show, boolean showSubtitle) {
        mIsShowingNoContent = show;
        mIsShowingSubtitle = showSubtitle;
        if (mNoContentWrapper == null) {
            return;
        }

        if (mIsShowingNoContent) {
            // A cloud PC id of -1 selects the "no cloud PC" message; any other id selects the
            // plain no-video message.
            boolean noCloudPC = (mCloudPCId == -1) ? true : false;
            mNoContentWrapper.setVisibility(View.VISIBLE);
            TextView textview = (TextView) findViewById(R.id.id_no_video_title);
            textview.setText(R.string.title_no_items);
            TextView messageTextview = (TextView) findViewById(R.id.id_no_video_content);
            if (mIsShowingSubtitle) {
                messageTextview.setText(noCloudPC ?
                        R.string.message_no_cloud_pc_on_activity
                        : R.string.no_video_message);
                messageTextview.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the message's space in the layout, so the title does not shift
                // when the subtitle is hidden.
                messageTextview.setVisibility(View.INVISIBLE);
            }

                             } else {
            mNoContentWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Built once from the cloud PC id current at the first call; later changes to mCloudPCId do
     * not rebuild it, only the account-change receiver clears the cache.
     */
    public Uri getCloudMediaUri() {
        if (this.mCloudMediaUri != null) {
            return this.mCloudMediaUri;
        } else {
            this.mCloudMediaUri = CloudMediaManager.getMediaTableUri(this, mCloudPCId);
            return this.mCloudMediaUri;
        }
    }

    public Long getCloudPCId() {
        return mCloudPCId;
    }

    /**
     * With mUseFakeIoac set, calls alternate: counter 0 goes to 1, shows the wake-up dialog, posts
     * 6001 after 3000 ms and returns false; the next call goes to 2, resets to 0 and runs the real
     * check. Without it the counter stays 0 and every call runs the real check.
     */
    public boolean checkNetworkAndIOAC(int position, int action, Object obj) {
        boolean result = false;
        if (mUseFakeIoac == true) {
            mFakeIoac++;
        }

        if (mFakeIoac == 1) {
            mIoacUtility.showWakeupDialog();
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(6001, action, position, obj)
                    , 3000);
        } else {
            mFakeIoac = 0;
            result = mIoacUtility.checkNetworkIoac(action, position, obj);
        }
        return result;
    }

    /**
     * Returns null while the DLNA service is not connected; callers must check.
     */
    public IDlnaService getDlnaClient() {
        if (mDlnaService == null) {
            Log.e(TAG, "getDlnaClient() error, mDlnaService is null");
        }
        return mDlnaService;
    }

    /**
     * Reads the connection state from global preferences, with 2 when nothing is stored.
     */
    public int getCloudState() {
        return GlobalPreferencesManager.getInt(this, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_CONNECTION_STATE, 2);
    }

    /**
     * The dialog cannot be cancelled, so the positive button, which finishes the given activity,
     * is the only way out; the SDK init listener shows it on result -8.
     */
    public static void showStoragePermissionDeniedDialog(final Activity activity) {
        QuestionDialog dialog = new QuestionDialog(activity);
        dialog.setDialogTitle(R.string.app_name);
        dialog.setDialogMessage(R.string.storage_permission_denied);
        dialog.setCancelable(false);
        dialog.setPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        dialog.show();
    }

    private String mExtCameraBucketIds = null;

    /**
     * Synchronized so the worker threads started in onCreate and onRestart and any UI caller
     * compute the ids at most once per reset.
     */
    public synchronized String getExtCameraBucketIds() {

        if (mExtCameraBucketIds == null) {
            mExtCameraBucketIds = Product.getDefaultExtCameraAlbumIds(getApplicationContext());

        }

        return mExtCameraBucketIds;
    }

    /**
     * Fragments register their handler here to receive forwarded events; only one handler is held
     * at a time.
     */
    public void setTopFragHandler(Handler handler) {
        mFragHandler = handler;
    }

    /**
     * Clears only when the caller's handler is the current one, so a fragment leaving after
     * another has registered does not remove the newer handler.
     */
    public void clearTopFragHandler(Handler handler) {
        if (mFragHandler == handler) {
            mFragHandler = null;
        }
    }

    public boolean isDlnaServiceConnected() {
        return (mDlnaService != null) ? true : false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
        VideoUtils.restoreVideoCacheFromTempDir(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The drawer toggle and the pull-to-refresh attacher both get the new configuration to
        // resize their action bar parts.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.onConfigurationChanged(newConfig);
        }

    }

    @Override
    public void onBackPressed() {
        Fragment frag = null;
        if (!Sys.isExternalStorageAvailable()) {
            finish();
        } else {
            frag = FragComponent.getTopFragment();
            if (frag != null) {
                if (frag instanceof SearchResultFrag) {
                    sSearchCount = 0;
                } else if (frag instanceof DmsListFrag) {

                    boolean isDone = ((DmsListFrag) frag).onBackKey();
                    if (isDone) {
                        return;
                    }
                } else if (frag instanceof VideoListFrag) {
                    boolean isDone = ((VideoListFrag) frag).onBackKey();
                    if (isDone) {
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle;
        if ((mDrawerToggle != null) && (mDrawerToggle.onOptionsItemSelected(item))) {
            handle = true;
        } else {
            // Close drawer if it is opening
            if (mActionBarHandler != null) {
                mActionBarHandler.closeDrawer();
            }
            handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }

    /**
     * Runs only after an eject set the reject flag; the unsuccessful pin data is removed and the
     * flag is cleared so this happens once per eject.
     */
    private void removeFailedPinItem() {
        if (getMediaRejectFlag() == true) {
            PinManager pinManager = new PinManager(this);
            pinManager.removeUnsuccessfulData();
            setMediaRejectFlag(false);
        }
    }

    /**
     * commit writes synchronously, so the flag is stored before the caller goes on.
     */
    private void setMediaRejectFlag(boolean value) {
        mSharedPreferences.edit()
            .putBoolean("com.galdador.mediasuite.key.MEDIA_BAD_REJECT", value)
            .commit();
    }

    private boolean getMediaRejectFlag() {
        return mSharedPreferences.getBoolean("com.galdador.mediasuite.key.MEDIA_BAD_REJECT", false);
    }

    public void showNoSdcardWrapper() {
        mNoSdcardWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View visibility constant directly; nothing happens when the layout has no such
     * wrapper.
     */
    public void showNoQueueItemWrapper(int visibility) {
        if (mNoQueueItemWrapper != null) {
            mNoQueueItemWrapper.setVisibility(visibility);
        }
    }

    public void hideNoSdcardWrapper() {
        mNoSdcardWrapper.setVisibility(View.GONE);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Each launch increments the search count, which decides the last switchFragment argument; the
     * drawer is disabled while a search result is shown.
     */
    public void launchSearchFrag(Bundle b) {
        Fragment frag = new SearchResultFrag();
        if (b != null) {
            frag.setArguments(b);
        }

        sSearchCount++;
        FragComponent.switchFragment(R.id.details, getSupportFragmentManager(), frag, sSearchCount < 2);
        mActionBarHandler.setDrawerEnable(false);
    }

    /**
     * Returns -1 when there is no client or the client call fails.
     */
    public int getProxyAgentPort() {
        int proxyAgentPort = -1;

        if (mCcdiClient == null) {
            Log.w(TAG, "ccdiClient is null");
        } else {
            try {
                proxyAgentPort = mCcdiClient.getProxyAgentPort();
            } catch (AcerCloudException e) {
                L.e(TAG, "getProxyAgentPort error!");
                e.printStackTrace();
            }
        }
        return proxyAgentPort;
    }

    private void unregisterDlnaInterfaceResultReceiver() {
        if (mDlnaInterfaceResultReceiver != null) {
            unregisterReceiver(mDlnaInterfaceResultReceiver);
            mDlnaInterfaceResultReceiver = null;
        }
    }

    /**
     * Only strings of exactly 14 characters are reformatted; null, other lengths and strings that
     * fail to parse are returned as given.
     */
    public String getCloudFormattedDate(String date) {
        if ((date != null)
                && (date.length() == 14)) {
            try {
                date = DATE_FORMAT.format(DATE_FORMAT_CLOUD.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Registered in onStart and removed in onStop; an eject starts the removal path and a finished
     * media scan starts the ready path, while mount is ignored.
     */
    public class MediaReceiver extends BroadcastReceiver {
        private static final String TAG = "MediaReceiver@VideoBrowserFragMainActivity";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.i(TAG, intent.getAction());
                if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                    sendExternalStorageRejectMessage();
                } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) { // SD card is mounted
                    // Ignore
                } else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) { // scanner is finished
                    sendExternalStorageReady();
                }
            }
        }

        /**
         * Acts only when storage is really unavailable: it sets the reject flag, notifies the
         * download manager and, if a fragment was launched, tells the top fragment about the
         * eject.
         */
        private void sendExternalStorageRejectMessage() {
            if (!Sys.isExternalStorageAvailable()) {
                setMediaRejectFlag(true);
                DownloadManager dm = new DownloadManager(MainActivity.this);
                dm.actionSdcardRemoved();
                if (mIsStartFirstFrag) {
                    FragUtils frag;
                    frag = (FragUtils) FragComponent.getTopFragment();
                    if (frag != null) {
                        frag.sdcardStatusChanged(Intent.ACTION_MEDIA_EJECT);
                    }
                }
            }
        }

        /**
         * Removes pins that failed during the last eject; if no fragment was ever launched it runs
         * initialStart now, otherwise it tells the top fragment the scan finished.
         */
        private void sendExternalStorageReady() {
            removeFailedPinItem();
            if (!mIsStartFirstFrag) {
                initialStart();
                hideNoSdcardWrapper();
            } else {
                FragUtils frag = (FragUtils) FragComponent.getTopFragment();
                if (frag != null) {
                    frag.sdcardStatusChanged(Intent.ACTION_MEDIA_SCANNER_FINISHED);
                }
            }

        }
    }

    /**
     * Buttons and listeners are set only when a new dialog is built here; title and message are
     * chosen on every call, picking the all-devices text when signed in and the this-device text
     * otherwise.
     */
    public void showDeleteDialog(Activity context, QuestionDialog deleteDialog,
            View.OnClickListener confirmDeleteListener, View.OnClickListener cancelListener) {
        if (deleteDialog == null) {
            deleteDialog = new QuestionDialog(context, false);
            deleteDialog.setDialogNegativeButtonText(android.R.string.cancel);
            deleteDialog.setDialogPositiveButtonText(android.R.string.ok);
            deleteDialog.setPositiveButtonClickListener(confirmDeleteListener);
            deleteDialog.setNegativeButtonClickListener(cancelListener);
        }

        boolean hasAccount = Sys.isSignedInAcerCloud(context);
        int titleRes = hasAccount ? R.string.menu_delete_from_all_devices : R.string.menu_delete_from_this_device;
        int messageRes = hasAccount ?
                        R.string.confirm_delete_cloud_message : R.string.confirm_delete_device_file_message;
        deleteDialog.setDialogTitle(titleRes);
        deleteDialog.setDialogMessage(messageRes);
        deleteDialog.show();
    }

    /**
     * Re-runs the fragment's menu preparation on the given menu; a null menu is skipped.
     */
    public void refreshMenu(Fragment frag, Menu menu) {
        if (menu != null) {
            frag.onPrepareOptionsMenu(menu);
        }

    }

    public uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }

    //***********************Media Router Related *************************************
    @Override
    public void onSelectedRouteId(String routeId) {
        if (mPlayToService != null) {
            try {
                mPlayToService.setSelectedRouteId(routeId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void changeMediaCallbackMode(int mode) {
        if (mPlayToService != null) {
            try {
                mPlayToService.changeMediaRouteCallbackMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and registers a callback only when none exists and the service is connected;
     * updateRouteInfo then asks for the current routes, and a failure clears the field so a later
     * call can try again.
     */
    private void registerMediaRouteCallback() {
        if ((mMediaRouteCallback == null) &&
                (mPlayToService != null)) {
            mMediaRouteCallback = new IMediaRouteCallback.Stub() {
                @Override
                public void onRouteAdded(PacrelableRouteInfo route)
                        throws RemoteException {
                        // Each route event is handed to the base class method of the same name.
                        MainActivity.this.onRouteAdded(route);
                }

                @Override
                public void onRouteChanged(PacrelableRouteInfo route)
                        throws RemoteException {
                    MainActivity.this.onRouteChanged(route);
                }

                @Override
                public void onRouteRemoved(
                        PacrelableRouteInfo route)
                                throws RemoteException {
                    MainActivity.this.onRouteRemoved(route);
                }

                @Override
                public void onRouteSelected(
                        PacrelableRouteInfo route)
                                throws RemoteException {
                    MainActivity.this.onRouteSelected(route);
                }

                @Override
                public void onRouteUnselected(
                        PacrelableRouteInfo route)
                                throws RemoteException {
                    MainActivity.this.onRouteUnselected(route);
                }

                @Override
                public void onGetRouteListFromService(
                        List<PacrelableRouteInfo> routeInfos)
                                throws RemoteException {
                                    // The route list goes to the base class together with
                                    // mHandler.
                                    MainActivity.this
                                            .onGetRouteListFromServiced(
                                                    routeInfos, mHandler);
                                }
            };
            try {
                mPlayToService.registerMediaRouteCallback(mMediaRouteCallback);
                mPlayToService.updateRouteInfo();
            } catch (RemoteException e) {
                mMediaRouteCallback = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getBgpServiceAction() {
        // The play-to service class name, which the base class uses to identify the service to
        // bind.
        return PlayToService.class.getName();
    }

    @Override
    public ServiceConnection getBgpServiceConnection() {
        // Built once and reused, so binding and unbinding in the base class always use the same
        // connection object.
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // On disconnect the service and callback are dropped before the base class is
                    // told.
                    mPlayToService = null;
                    mMediaRouteCallback = null;
                    MainActivity.this.onServiceDisConnected();
                }
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // A new connection re-registers the route callback, since the fields were
                    // cleared on disconnect or stop.
                    mPlayToService = IPlayToService.Stub.asInterface(service);
                    registerMediaRouteCallback();
                }
            };
        }
        return mServiceConnection;
    }//**************************************************************************************

    /**
     * Registered in onStart and removed in onStop; it handles media sync completion and account
     * list changes.
     */
    public class VideoBroadcastReceiver extends BroadcastReceiver
    {
        private static final String TAG = "VideoBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Log.i(TAG, action);
                if (action != null) {
                    if (action.equals("com.galdador.c5video.action.ACTION_MEDIA_SYNC_COMPLETE")) {
                        Log.d(TAG, "ACTION_VIDEO_MEDIA_DB_SYNC_COMPLETE");
                        if (mFragHandler != null) {
                            // The sync result goes in arg1 as message 6102, with 2 used when the
                            // intent has no result extra.
                            mFragHandler.sendMessage(mFragHandler.obtainMessage(
                                    6102,
                                    intent.getIntExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", 2),
                                    0));
                        }
                    } else if (action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
                        boolean hasAccount = Sys.isSignedInAcerCloud(MainActivity.this);
                        // Work is done only when the sign-in state actually flips: the cached
                        // media URI is dropped and the fragment is told with MSG_REMOVE_ACCOUNT.
                        if (mHasAccount != hasAccount) {
                            mHasAccount = hasAccount;
                            mCloudMediaUri = null;
                            if (mFragHandler != null) {
                                mFragHandler.sendEmptyMessage(VideoDefine.MSG_REMOVE_ACCOUNT);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate, so cloud PC connection and power-mode changes still reach the
     * fragment while the activity is stopped.
     */
    private class CloudPCStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED")) {
                        int state =
                                intent.getIntExtra(
                                        "com.galdador.ccd.extra.EXTRA_CLOUDPC_CONNECTION_STATE",
                                        2);
                        // On state 2, which is also the default when the extra is missing, a
                        // running wake-up timer is cancelled before the fragment is notified.
                        if (state == 2) {
                            if (mIoacUtility.isTimerStarted() == true) {
                                mIoacUtility.cancelTimer();
                            }
                        }

                        if (mFragHandler != null) {
                            mFragHandler.sendEmptyMessage(6200);
                        }
                    } else if (action.equals("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED")) {
                        if (mFragHandler != null) {
                            mFragHandler.sendEmptyMessage(6200);
                        }
                    }
                }
            }
        }
    }

    //**************Handlers******************************
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created on the thread that constructs the activity and receives messages from the
            // receivers, the wake-up flow and the DLNA result receiver.
            switch (msg.what) {
                case 6001:
                    // The wake-up result is forwarded with its original arguments only when
                    // dismissWakeupDialog returns true and the activity is not finishing.
                    if (mIoacUtility.dismissWakeupDialog()) {
                        if (!MainActivity.this.isFinishing()
                                && (mFragHandler != null)) {
                            mFragHandler.sendMessage(mHandler.obtainMessage(
                                    6001, msg.arg1, msg.arg2, msg.obj));
                        }
                    }
                    break;
                case 6002:
                    // When dismissWakeupDialog returns true a long toast reports that the cloud PC
                    // is unreachable.
                    if (mIoacUtility.dismissWakeupDialog()) {
                        Toast.makeText(
                            getApplicationContext(), R.string.cloud_pc_unreachable, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 6200:
                    if (mFragHandler != null) {
                        mFragHandler.sendEmptyMessage(6200);
                    }
                    break;
                case 6300:
                    Log.d(TAG, "activity MSG_PSN_CREATED msg.obj = " + msg.obj);
                    // msg.obj must be a Long; the new id is adopted and the fragment is then sent
                    // the current id.
                    long cloudPCId = ((Long) msg.obj).longValue();
                    if (cloudPCId != mCloudPCId) {
                        mCloudPCId = cloudPCId;
                    }
                    if (mFragHandler != null) {
                        mFragHandler.sendMessage(mFragHandler.obtainMessage(
                                6300, Long.valueOf(mCloudPCId)));
                    }
                    break;
                case 6301:
                    Log.d(TAG, "activity MSG_PSN_DELETED msg.obj = " + msg.obj);
                    // Clearing the id to -1 makes the no-content view show the "no cloud PC"
                    // message on its next redraw.
                    mCloudPCId = -1;

                    if (mFragHandler != null) {

                        mFragHandler.sendMessage(mFragHandler.obtainMessage(
                                6301, Long.valueOf(mCloudPCId)));
                    } else {
                        L.w(TAG, "mFragHandler is null!");
                    }
                    break;
                case 7002:
                    // msg.obj is a Boolean: false starts the media server here and marks it for
                    // stopping in onDestroy; true forces the server into discovery and removes the
                    // result receiver.
                    if (!((Boolean) msg.obj).booleanValue()) {
                        AcerDmsProvider.startAcerMediaServer(getApplicationContext());
                        mIsDMSDisable = true;
                    } else {
                        forceAddAcerMediaServer();
                        unregisterDlnaInterfaceResultReceiver();
                    }
                    break;
                case 7004:
                    forceAddAcerMediaServer();
                    break;
                case 7104:
                    // The options menu is prepared again only when updateCount returns true and
                    // the platform is at least Honeycomb.
                    if (mActionBarHandler.updateCount(msg.arg1) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        onPrepareOptionsMenu(mActionBarHandler.getMenu());
                    }
                    break;

                default:
                    break;
            }
        }

    };

    //*****************************PullToRefresh ***********************************
    public PullToRefreshAttacher.OnRefreshListener mOnPullToRefreshListener = new PullToRefreshAttacher.OnRefreshListener() {
        @Override
        public void onRefreshStarted(View view) {
            // Refresh is driven through the fragment's own options item handling, so nothing
            // happens when the action bar menu has no refresh item.
            Menu menu = mActionBarHandler.getMenu();
            if (menu != null) {
                // The pull gesture forwards the refresh menu item only to a DmsListFrag or
                // VideoListFrag on top.
                MenuItem refreshMenu = menu.findItem(VideoDefine.MENU_ITEM_REFRESH);

                if (refreshMenu != null) {
                    Fragment currentFrag = FragComponent.getTopFragment();
                    if (currentFrag != null) {
                        if (currentFrag instanceof DmsListFrag) {
                            ((DmsListFrag) currentFrag).onOptionsItemSelected(refreshMenu);
                        } else if (currentFrag instanceof VideoListFrag) {
                            ((VideoListFrag) currentFrag).onOptionsItemSelected(refreshMenu);
                        }
                    }
                }
            }
        }
    };

    /**
     * Allows one automatic retry of SDK initialisation per start; onStop resets it.
     */
    private boolean mIsInitSDKTimeout = false;
    /**
     * Handles SDK initialisation results: -2 is logged, -1 retries once, -8 shows the storage
     * permission dialog, and 0 starts analytics, the event queue, the update check and the cloud
     * PC setup.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener =
            new CcdiClient.OnSDKInitListener()
    {
        @Override
        public void onResult(int result) {
            L.d(TAG, "mSDKIniListener result=" + result);
            if (result == -2) {
                Log.e(TAG, "invalid title ID");
            } else if (result == -1) {
                // The first timeout starts initSDK again; a second timeout within the same start
                // is only logged.
                if (!mIsInitSDKTimeout) {
                    Log.w(TAG, "sdk init timeout, init again");
                    initSDK();
                    mIsInitSDKTimeout = true;
                } else {
                    Log.e(TAG, "sdk init timeout!!");
                }
            } else if (result == 0) {

                AnalyticsUtil.getInstance().onStart(MainActivity.this, mCcdiClient);
                // The event queue is created on a worker thread; onStop destroys it on the main
                // thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (mCcdiClient.isBound()) {
                                mCcdiClient.createEventQueue(mOnCcdiClientEventCallbackListener);
                            }
                        } catch (RpcLayerException e) {
                            e.printStackTrace();
                        } catch (AcerCloudIllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                }).start();
                // When the portal is used and its version code is below 3000000, the return skips
                // not only the login but also the update check and the cloud PC setup below.
                if (Utils.isUsePortal(MainActivity.this)) {
                    int portalVersion = MainActivity.getVersionCode(MainActivity.this, "com.galdador.ccd");
                    L.d(TAG, "portalVersion is :" + portalVersion);
                    // Portal versions below 3000000 are not logged in from here
                    boolean isSupportACM11 = portalVersion >= 3000000;
                    if (!isSupportACM11) {
                        L.d(TAG, "is use portal and portal < 3.0 return this case");
                        return;
                    }
                    loginForUsingPortal(MainActivity.this);
                }

                new Thread() {

                    @Override
                    public void run() {
                        super.run();

                        try {
                            Sys.reportFirstAppStart(getApplicationContext(), mCcdiClient);

                            String[] changelog = new String[1];
                            mCcdiClient.checkAppUpdate(MainActivity.this, true, changelog);
                            // The update changelog can carry a marker whose remainder is the
                            // announcement stage, for example "@TERMINATION@3" gives idx 13 and
                            // stage 3; the stage is stored for showBanner, and message 1011 is
                            // sent only when a cloud PC is known.
                            if ((changelog[0] != null) && changelog[0].startsWith("@TERMINATION@")
                                    && !isFinishing()) {
                                int idx = "@TERMINATION@".length();
                                int stage = Integer.parseInt(changelog[0].substring(idx));
                                PreferencesManager.putInt(MainActivity.this, "key_termination_announce_stage", stage);
                                if (mCloudPCId != -1 &&
                                        (mFragHandler != null)) {
                                    mFragHandler.sendMessage(mFragHandler.obtainMessage(1011));
                                }
                            }
                        } catch (AcerCloudException e) {
                            e.printStackTrace();
                        }
                    }

                }.start();

                // With no known id the storages of the user are searched; the first with the media
                // server feature supplies the id, which is stored in global preferences and sent
                // to the fragment as 6300.
                if (mCloudPCId == -1) {
                    new Thread() {

                        @Override
                        public void run() {
                            try {
                                L.d(TAG, "using workaround solution to get cloud pc id, start listUserStorage()......");
                                List<VsDirectoryServiceTypes.UserStorage> storages = mCcdiClient.listUserStorage(
                                        mCcdiClient.getUserId(), false);
                                L.d(TAG, "using workaround solution to get cloud pc id, listUserStorage() finished");
                                if (storages != null) {
                                    for (VsDirectoryServiceTypes.UserStorage storage : storages) {
                                        if (storage.getFeatureMediaServerEnabled()) {
                                            mCloudPCId = storage.getStorageClusterId();
                                            L.d(TAG, "using workaround solution to get cloud pc id:" + mCloudPCId);
                                            GlobalPreferencesManager.putLong(MainActivity.this, "cloud_pc_device_id", mCloudPCId);
                                            if (mFragHandler != null) {
                                                mFragHandler.sendMessage(mFragHandler.obtainMessage(6300, Long.valueOf(mCloudPCId)));
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    L.w(TAG, "listUserStorage return null!");
                                }
                                // If no storage qualified the fragment gets message 16537;
                                // otherwise the no-content view is redrawn on the UI thread, since
                                // this runs on a worker thread and views may only change on the UI
                                // thread.
                                if (mCloudPCId == -1) {
                                    if (mFragHandler != null) {
                                        mFragHandler.sendMessage(mFragHandler.obtainMessage(16537, Long.valueOf(mCloudPCId)));
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            setNoContentTxt(mIsShowingNoContent, mIsShowingSubtitle);

                                        }
                                    });
                                }

                            } catch (AcerCloudException e) {
                                e.printStackTrace();
                            }

                        }
                    }.start();

                } else {
                    // With a cloud PC already known, the cloud media database sync starts straight
                    // away.
                    Sys.startCloudMediaDbSyncDirectly(MainActivity.this);
                }
            } else if (result == -8) {
                MainActivity.showStoragePermissionDeniedDialog(MainActivity.this);
            }
        }
    };

    /**
     * Login result listener for loginForUsingPortal; the result is ignored.
     */
    private AccountApi.OnLogInListener mUsePortalLogInListener = new AccountApi.OnLogInListener()
    {
        @Override
        public void onResult(int result) {
            // Do Nothing
        }
    };

    /**
     * Of all the cloud client events only user session changes are acted on, and a session reason
     * of 3 unlinks the device.
     */
    private CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener()
    {

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {
        }

        @Override
        public void onDriveConnectionChange(long deviceId, int connectionType) throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long deviceId, int changeType) throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long deviceId, int connectionType) throws RemoteException {
        }

        @Override
        public void onDeviceStatusChange(long deviceId, int changeType) throws RemoteException {
        }

        @Override
        public void onUserSessionChange(UserSession session) throws RemoteException {
            L.i(TAG, "onUserSessionChange: " + session.getReason());
            if (session.getReason() == 3) {
                Sys.unlinkDeviceFromWeb(getApplication());
            }
        }

        @Override
        public void onSyncStatusChange(int feature, int syncStatus) throws RemoteException {
        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {
        }

        @Override
        public void onFindSdkUpdate(int updateBit) throws RemoteException {
        }

        @Override
        public void onAppUpgradeStatusChange(String titleId) throws RemoteException {
        }
    };

    private View.OnClickListener mFirstSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts login in mode 0 under REQUEST_SHOW_WELCOME_PAGE, so its result takes the
            // welcome page branch of onActivityResult.
            AccountUtils.login(MainActivity.this, REQUEST_SHOW_WELCOME_PAGE, 0);
        }
    };

    private void checkIsSignInAcerCloud() {
        // Signed out, it shows the welcome page unless "later" was chosen and still starts the
        // SDK; signed in, it starts the SDK directly with the portal or when the account API is
        // logged in, and otherwise asks for account confirmation first.
        if (mHasAccount == false) {
            Log.i(TAG, "Acer Cloud is not signed in, show welcome page");
            startWelcomeActivity();
            initSDK();
        } else {
            if (Utils.isUsePortal(this)) {
                Log.i(TAG, "Using Acer portal and has account, start query");
                initSDK();
            } else {
                AccountApi component = new AccountApi(this);
                if (component.isLoggedIn()) {
                    Log.i(TAG, "Video had been signed in, start query");
                    initSDK();
                } else {
                    Intent intent = new Intent(this, AccountConfirmActivity.class);
                    startActivityForResult(intent, REQUEST_ACCOUNT_CONFIRM);
                }
            }
        }
    }

    private void startWelcomeActivity() {
        // Once "sign in later" is stored, no welcome page is started and onResume only starts SDK
        // initialisation.
        boolean later = Sys.isSignInLater(getApplicationContext());
        if (!later) {
            Intent intent = new Intent();
            intent.setClass(this, WelcomePageActivity.class);
            startActivityForResult(intent, REQUEST_SHOW_WELCOME_PAGE);
        }
    }

    /**
     * Shows or hides the action bar loading indicator; hiding it also ends any pull-to-refresh in
     * progress.
     */
    private void setProgressbar(boolean set) {
        if (mActionBarHandler != null) {
            mActionBarHandler.setLoadingVisible(set);
        }

        if (!set) {
            if (mPullToRefreshAttacher != null) {
                mPullToRefreshAttacher.setRefreshComplete();
            }

        }
    }

    public static int getVersionCode(Context c, String packageName) {
        // Returns 0 when the package is not installed, which is below the 3000000 threshold
        // checked in the SDK init listener.
        int versionCode = 0;

        try {
            versionCode = c.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            Log.i(TAG, "The current version code of " + packageName + " is " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException!!");
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Method to login ACM server for acerid account
     */
    private void loginForUsingPortal(Context context) {
        // A non-zero user id from the cloud client leads to a login with user and device ids; a
        // zero id starts the relogin flow instead.
        AccountApi component = new AccountApi(context);
        try {
            long userId = mCcdiClient.getUserId();
            long deviceId = mCcdiClient.getDeviceId();
            if (userId != 0) {
                L.i(TAG, "Acer Account exits and CCD is login, do login in app.");
                component.login(userId, deviceId, mUsePortalLogInListener);
            } else {
                L.i(TAG, "Acer Account exits but isLoggedIn() is false, will popup relogin dialog.");
                component.relogin(Sys.getAcerCloudId(context),
                        -1);
            }
        } catch (AcerCloudException e) {
            L.e(TAG, "check isLogin exception: " + e.getMessage());
        }
    }
    /**
     * Launch signin dialog or connect device
     */
    public void showConnectToDevice() {
        // Signed out users get the login flow in mode 1; signed in users go straight to connecting
        // a device.
        if (mHasAccount == false) {
            AccountUtils.login(this, REQUEST_CODE_CCM_SIGN_IN, 1);
        } else {
            startActivity(new Intent(this, ConnectDeviceActivity.class));
        }
    }

    private View.OnClickListener mOnLoginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showConnectToDevice();
        }
    };

    private View.OnClickListener mOnNoticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, TerminationNoticeActivity.class);
            startActivity(intent);
        }
    };

    public void showBanner(View bannerView, int type) {
        // The cancel button is hidden first; only the termination banner may show it again.
        ImageView icon = (ImageView) bannerView.findViewById(R.id.banner_icon);
        TextView text = (TextView) bannerView.findViewById(R.id.banner_text);
        View btn = bannerView.findViewById(R.id.banner_btn_cancel);
        btn.setVisibility(View.GONE);
        switch (type) {
            case BANNER_TYPE_NO_CLOUD_PC:
                // Showing the no-cloud-PC banner resets both stored notice counters to 0 and makes
                // a banner click open the connect-device flow.
                PreferencesManager.putInt(this, "key_user_already_closed_notice", 0);
                PreferencesManager.putInt(this, "key_user_stage_already_read_notice", 0);
                bannerView.setOnClickListener(mOnLoginClickListener);
                icon.setImageResource(R.drawable.ic_pc_cloud);
                text.setText(R.string.message_no_cloud_pc);
                break;
            case BANNER_TYPE_TERMINATION:
                // An already visible termination banner is left as it is.
                if (bannerView.getVisibility() == View.VISIBLE) {
                    return;
                }
                bannerView.setOnClickListener(mOnNoticeClickListener);
                icon.setImageResource(R.drawable.ic_message);
                text.setText(R.string.important_message_transactions);
                // The cancel button shows once the read stage reaches the announced stage: read 2
                // against stage 2 shows it, while the defaults (read 0, stage 1) keep it hidden.
                if (PreferencesManager.getInt(this, "key_user_stage_already_read_notice", 0) >=
                        PreferencesManager.getInt(this, "key_termination_announce_stage", 1)) {
                    btn.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        bannerView.setVisibility(View.VISIBLE);
    }

    public void hideBanner(View bannerView) {
        bannerView.setVisibility(View.GONE);
    }

    /**
     * Position 0 starts login when signed out and otherwise opens the settings dashboard like
     * position 4, with start fragment 0 for position 0 and 2 for position 4. Positions 1 and 2
     * switch the view type on the top fragment, cast to VideoListFrag.
     */
    public void drawerSelectItem(int position) {
        Fragment currentFrag = FragComponent.getTopFragment();
        switch (position) {
            case 0:
                if (!mHasAccount) {
                    AccountUtils.login(this, REQUEST_CODE_CCM_SIGN_IN, 0);
                    break;
                }
                // Signed in: falls through to the settings dashboard
            case 4: // go to settings
            {
                Intent intent = new Intent();
                intent.setClass(this, SettingsDashboardActivity.class);
                intent.putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT",
                    (position != 0) ? 2 : 0);
                startActivity(intent);
            }
            break;
            case 1:
                ((VideoListFrag) currentFrag).changeViewType(VideoDefine.VIEW_TYPE_COLLECTIONS);
                break;
            case 2:
                ((VideoListFrag) currentFrag).changeViewType(VideoDefine.VIEW_TYPE_ALLVIDEOS);
                break;
            case 3: // settings
            {
                // Position 3 requires the action bar menu to exist. It forwards the settings item to the top
                // fragment.
                MenuItem menuItem = mActionBarHandler.getMenu().findItem(VideoDefine.MENU_ITEM_SETTINGS);
                if ((currentFrag != null) && (menuItem != null)) {
                    currentFrag.onOptionsItemSelected(menuItem);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Resolves the theme's action bar size and converts it to pixels for the current display
     * metrics.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }

}
