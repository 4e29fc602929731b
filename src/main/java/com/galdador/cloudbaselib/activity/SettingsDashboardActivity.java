/*
 * Settings screen chosen by the start-fragment extra: 2 shows the help layout with the app name
 * and version, and any other value shows the account layout. With an account of Sys.ACCOUNT_TYPE
 * present, the account page shows that account's name and hides the sign-in group. Otherwise its
 * two buttons each finish the screen with a result code, leaving the sign-in to the caller.
 */
package com.galdador.cloudbaselib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdador.c5video.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Settings: the account page (start fragment 0, the default) or the help page (2). Signed out,
 * the account page offers sign-in, which returns result 1, and sign-in to the cloud PC, which
 * returns result 2; the caller then starts the sign-in.
 */
public class SettingsDashboardActivity extends Activity {
    public static final String EXTRA_START_FRAGMENT =
            "com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, and any value other than 2 (for example 1) also opens the
        // account page.
        if (getIntent().getIntExtra(EXTRA_START_FRAGMENT, 0) == 2) {
            setContentView(R.layout.activity_settings_help);
            showHelp();
        } else {
            setContentView(R.layout.activity_settings_account);
            showAccount();
        }
    }

    private void showAccount() {
        // Only the first account of the type is shown, even when several exist.
        Account[] accounts = AccountManager.get(this).getAccountsByType(Sys.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            TextView name = (TextView) findViewById(R.id.settings_account_name);
            name.setText(accounts[0].name);
            name.setVisibility(View.VISIBLE);
            findViewById(R.id.settings_sign_in_group).setVisibility(View.GONE);
            return;
        }
        // Buttons are wired only when signed out; their result codes are the contract with the
        // caller, 1 for sign-in and 2 for cloud PC sign-in.
        setResultButton(R.id.settings_sign_in, 1);
        setResultButton(R.id.settings_sign_in_cloud_pc, 2);
    }

    private void showHelp() {
        // The version stays empty if the package lookup fails. A null versionName drops the
        // suffix, leaving just the app name.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package always exists
        }
        ((TextView) findViewById(R.id.settings_help_version)).setText(
                getString(R.string.app_name) + (version != null ? " " + version : ""));
    }

    private void setResultButton(int id, final int result) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult must run before finish so the caller receives the code in
                // onActivityResult.
                setResult(result);
                finish();
            }
        });
    }
}
