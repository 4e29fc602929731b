/* Stand-in for the suite's sign-in service (AccountApi): its welcome and sign-in screens are replaced by
 * the plain SignInActivity of the stand-ins. Signed out until the user signs in there. */
package com.galdador.aop.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galdador.stubs.CloudAccount;

import java.util.ArrayList;

public class AccountApi {
    private static final int REQUEST_SIGN_IN = 1;

    public interface OnLogInListener {
        void onResult(int result);
    }

    /** One page of the welcome banner: itemType 0 shows an icon, 1 a description. */
    public static class BannerItem {
        public int itemType;
        public int icon_id;
        public int title_string_id;
        public int description_string_id;
    }

    private final Context mContext;

    public AccountApi(Context context) {
        mContext = context;
    }

    public boolean isLoggedIn() {
        Object[] user = CloudAccount.current(mContext);
        return user != null && (Long) user[1] != 0;
    }

    /** Logs the app in with the session the cloud daemon already holds. */
    public void login(long userId, long deviceId, OnLogInListener listener) {
        if (listener != null) {
            listener.onResult(isLoggedIn() ? 0 : -1);
        }
    }

    public void relogin(String acerCloudId, int reason) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    public void loginWithSocialProvider(int provider, int loginReason) {
        start(REQUEST_SIGN_IN, new Intent(mContext, SignInActivity.class));
    }

    public void showWelcome(int requestCode, boolean skippable, ArrayList<BannerItem> items) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        int[] titles = new int[items.size()];
        int[] descriptions = new int[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).title_string_id;
            descriptions[i] = items.get(i).itemType == 1 ? items.get(i).description_string_id : 0;
        }
        intent.putExtra(SignInActivity.EXTRA_WELCOME, true);
        intent.putExtra(SignInActivity.EXTRA_SKIPPABLE, skippable);
        intent.putExtra(SignInActivity.EXTRA_TITLES, titles);
        intent.putExtra(SignInActivity.EXTRA_DESCRIPTIONS, descriptions);
        start(requestCode, intent);
    }

    private void start(int requestCode, Intent intent) {
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
