/*
 * Activity with no layout of its own that runs sign-in. It starts the CcdiClient SDK, then either
 * opens the social-provider login directly or shows a skippable welcome banner screen through
 * AccountApi. The result comes back in onActivityResult; on a sign-in, a system account is added
 * from the SDK's user name, user id and device id, and the activity then sets its result and
 * finishes. A manual add-account request is turned away with a toast when already signed in. The
 * SDK listener retries one time on a -1 result, and onDestroy de-initializes the SDK.
 */
package com.galdador.c5video.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5video.R;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * let unsign user to sign in
 */
public class WelcomePageActivity extends Activity {

    /**
     * Boolean extra; when true, the welcome screen is skipped and login opens directly.
     */
    public static final String EXTRA_LAUNCH_SIGN_IN = "com.galdador.c5video.extras.LAUNCH_SIGN_IN";
    /**
     * Int extra passed to loginWithSocialProvider; 0 when absent.
     */
    public static final String EXTRA_LOGIN_REASON = "com.galdador.c5video.extras.LOGIN_REASON";
    public static final int REQUEST_SHOW_WELCOME_PAGE = 0;
    public static final int REQUEST_SHOW_SIGNIN_PAGE = 1;
    public static final int RESULT_SIGN_IN_LATER = 1;
    
    private static final String TAG = "WelcomePage";
    private CcdiClient mBoundService;
    private AccountApi mAccountApi;
    /**
     * Read from EXTRA_MANUAL_ADD_ACCOUNT; when true, a signed-in user is turned away and the
     * welcome screen cannot be skipped.
     */
    boolean mIsManualAddAccount = false;
    /**
     * Marks that the single retry after a -1 init result was made; a second -1 is only logged.
     */
    private boolean mIsInitSDKTimeout = false;
    private boolean mOnlySignIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.i(TAG);

        // The hasExtra check keeps the false default when the extra is absent.
        if (getIntent().hasExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT")) {
            mIsManualAddAccount = getIntent().getBooleanExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT", false);
        }
        
        // Finishing here skips SDK init, so mBoundService stays null, which onDestroy checks.
        if (mIsManualAddAccount && Sys.isSignedInAcerCloud(getApplicationContext())) {
            Toast.makeText(this, R.string.message_cannot_add_account, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Sys.getAppTitleId(getPackageName());

            mBoundService = new CcdiClient(this);
            try {
                // The init result comes through mSdkInitListener; exceptions are only printed and
                // the flow below continues either way.
                mBoundService.initSDK(mSdkInitListener, false);
            } catch (AcerCloudIllegalArgumentException ia) {
                ia.printStackTrace();
            } catch (AcerCloudIllegalStateException ise) {
                ise.printStackTrace();
            }

            mAccountApi = new AccountApi(this);

            mOnlySignIn = getIntent().getBooleanExtra(EXTRA_LAUNCH_SIGN_IN, false);
            if (mOnlySignIn) {
                int loginReason = getIntent().getIntExtra(EXTRA_LOGIN_REASON, 0);
                mAccountApi.loginWithSocialProvider(1, loginReason);
            } else {
                launchCCMWelcomeActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // deInitSDK runs only when a client was created in onCreate.
            if (mBoundService != null)
                mBoundService.deInitSDK();
            mIsInitSDKTimeout = false;
        } catch (AcerCloudIllegalStateException ise) {
            ise.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        L.i(TAG, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.i(TAG, "");
    }

    /**
     * Any result ends the activity. RESULT_OK or 194 adds the account and is reported as
     * RESULT_OK; every other code, cancel included, is passed back unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);

        int finalResultCode = resultCode;
        // 194 is a sign-in too (MainActivity reads it so); 195, sign in later, is passed on as it is
        if (resultCode == Activity.RESULT_OK
                || resultCode == 194) {
            addAccount();
            finalResultCode = RESULT_OK;
        }
        
        setResult(finalResultCode);
        finish();
    }

    /**
     * Three banners: the first of type 0 with the welcome icon and app name, then two of type 1
     * with a title and description. Manual add-account turns off skipping; the result returns
     * under REQUEST_SHOW_WELCOME_PAGE.
     */
    private void launchCCMWelcomeActivity() {
        ArrayList<AccountApi.BannerItem> items = new ArrayList<AccountApi.BannerItem>();

        AccountApi.BannerItem itemA = new AccountApi.BannerItem();
        itemA.itemType = 0;
        itemA.icon_id = R.drawable.ic_app_welcome;
        itemA.title_string_id = R.string.app_name;
        items.add(itemA);

        AccountApi.BannerItem itemB = new AccountApi.BannerItem();
        itemB.itemType = 1;
        itemB.title_string_id = R.string.app_name;
        itemB.description_string_id = R.string.sign_in_to_access_all_the_videos_on_your_PC_from_your_mobile_device;
        items.add(itemB);

        AccountApi.BannerItem itemC = new AccountApi.BannerItem();
        itemC.itemType = 1;
        itemC.title_string_id = R.string.synchronization;
        itemC.description_string_id = R.string.use_collections_to_browse_your_videos_your_way_on_all_of_your_devices;
        items.add(itemC);

        boolean isSkippable = true;
        if (mIsManualAddAccount) {
            isSkippable = false;
        } 
        mAccountApi.showWelcome(REQUEST_SHOW_WELCOME_PAGE, isSkippable, items);
    }

    /**
     * add account after signed in.
     */
    private void addAccount() {
        // Skipped when already signed in. The user name must be non-empty and both ids non-zero;
        // an SDK exception leaves the defaults, so no account is added.
        if (!Sys.isSignedInAcerCloud(getApplicationContext())) {
            long userId = 0L;
            long deviceId = 0L;
            String email = null;

            try {
                email = mBoundService.getUserName();
                userId = mBoundService.getUserId();
                deviceId = mBoundService.getDeviceId();
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(email) && userId != 0L && deviceId != 0L) {
                final Account account = new Account(email, "com.galdador.accounts.ACERCLOUD");
                final AccountManager am = AccountManager.get(getApplicationContext());
                final JSONObject obj = new JSONObject();

                try {
                    // The ids are stored as JSON in the account's user data under ACCOUNT_SHARED.
                    obj.putOpt("USER_ID", userId);
                    obj.putOpt("DEVICE_ID", deviceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final Bundle userData = new Bundle();
                if (obj != null) {
                    userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", obj.toString());
                }

                // No password is set. addAccountExplicitly returns false when it cannot add, for
                // example when the account already exists, and that is only logged. Sign-in-later
                // is cleared either way.
                boolean accountCreated = am.addAccountExplicitly(account, null, userData);
                Sys.setSignInLater(getApplicationContext(), false);

                Log.i(TAG, "addAccount() accountCreated = " + accountCreated);
            } else {
                L.e(TAG, "necessary information is invalid.");
            }
        }
    }

    /**
     * Ignored once the activity is finishing. -2 logs an error, -1 retries initSDK one time, and
     * -8 opens the MainActivity dialog; any other result is only logged at the top.
     */
    private CcdiClient.OnSDKInitListener mSdkInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int result) {
            L.i(TAG, "CcdiClient initSDK result is " + result);
            if (WelcomePageActivity.this.isFinishing()) {
                L.w(TAG, "on sdk result but activity is finishing!");
                return;
            }
            if (result == -2) {
                Log.e(TAG, "invalid title ID");
            } else if (result == -1) {
                if (!mIsInitSDKTimeout) {
                    Log.w(TAG, "sdk init timeout, init again");
                    try {
                        mBoundService.initSDK(mSdkInitListener, false);
                    } catch (AcerCloudIllegalArgumentException ia) {
                        ia.printStackTrace();
                    } catch (AcerCloudIllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    // Set after the retry call, so a second -1 falls into the else branch.
                    mIsInitSDKTimeout = true;
                } else {
                    Log.e(TAG, "sdk init timeout!!");
                }
            } else if (result == -8) {
                // storage permission denied
                MainActivity.showStoragePermissionDeniedDialog(WelcomePageActivity.this);
            }
        }
    };

}
