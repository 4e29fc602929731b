/*
 * Static helpers that look up this app's cloud account type through AccountManager and start the
 * sign-in flow. getAcerCloudAccount picks the first account from getAcerCloudAccounts.
 */
package com.galdador.c5video.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galdador.c5video.ui.WelcomePageActivity;

public class AccountUtils {
    public static Account getAcerCloudAccount(Context context) {
        Account retAccount = null;

        Account[] accounts = getAcerCloudAccounts(context);
        if (accounts != null && accounts.length > 0) {
            // The first account is used when several exist. The method returns null when there are
            // none.
            retAccount = accounts[0];
        }

        return retAccount;
    }

    public static Account[] getAcerCloudAccounts(Context context) {
        AccountManager am = AccountManager.get(context);
        return am.getAccountsByType("com.galdador.accounts.ACERCLOUD");
    }

    /**
     * Opens WelcomePageActivity in sign-in mode with the given reason. The result comes back to
     * the activity's onActivityResult under requestCode.
     */
    public static void login(Activity activity, int requestCode, int loginReason) {
        Intent intent = new Intent();
        intent.setClass(activity, WelcomePageActivity.class);
        intent.putExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT", true);
        intent.putExtra("com.galdador.c5video.extras.LAUNCH_SIGN_IN", true);
        intent.putExtra("com.galdador.c5video.extras.LOGIN_REASON", loginReason);
        activity.startActivityForResult(intent, requestCode);
    }

}
