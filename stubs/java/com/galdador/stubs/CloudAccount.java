/* Shared helper of the stand-ins (not part of any host): who is signed in to the cloud. That is the
 * AccountManager account of type com.galdador.accounts.ACERCLOUD (name = user name, user data
 * ACCOUNT_SHARED = {"USER_ID":..,"DEVICE_ID":..}), or before the app has added that account, the user the
 * stand-in sign-in screen signed in. */
package com.galdador.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class CloudAccount {
    public static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";
    private static final String USER_DATA = "com.galdador.ccd.extra.ACCOUNT_SHARED";
    private static final String PREFS = "com.galdador.stubs.cloud_session";

    private CloudAccount() {
    }

    /** {user name, user id, device id} of the signed-in user, or null when nobody is signed in. */
    public static Object[] current(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            // the app has added the account: the pending sign-in is done
            if (prefs(context).contains("user_name")) {
                prefs(context).edit().clear().commit();
            }
            long userId = 0;
            long deviceId = 0;
            String data = am.getUserData(accounts[0], USER_DATA);
            if (data != null) {
                try {
                    JSONObject obj = new JSONObject(data);
                    userId = obj.optLong("USER_ID");
                    deviceId = obj.optLong("DEVICE_ID");
                } catch (JSONException e) {
                    // no ids
                }
            }
            return new Object[] { accounts[0].name, userId, deviceId };
        }
        SharedPreferences prefs = prefs(context);
        String name = prefs.getString("user_name", null);
        if (name == null) {
            return null;
        }
        return new Object[] { name, prefs.getLong("user_id", 0), prefs.getLong("device_id", 0) };
    }

    /** Signs the user name in: the ids are derived from the name and this sign-in's time. With the app's
     * account already added, its ids are set. */
    public static void signIn(Context context, String userName) {
        long userId = (userName.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL) + 1;
        long deviceId = System.currentTimeMillis();
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            // the app's account is there already: this is a sign-in again with it
            am.setUserData(accounts[0], USER_DATA, "{\"USER_ID\":" + userId + ",\"DEVICE_ID\":" + deviceId + "}");
            return;
        }
        prefs(context).edit().putString("user_name", userName).putLong("user_id", userId)
                .putLong("device_id", deviceId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
