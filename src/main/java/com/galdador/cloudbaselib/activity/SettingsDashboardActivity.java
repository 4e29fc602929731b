package com.galdador.cloudbaselib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
    private LinearLayout mRoot;
    private int mPad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPad = (int) (16 * getResources().getDisplayMetrics().density);
        mRoot = new LinearLayout(this);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mRoot.setPadding(mPad, mPad, mPad, mPad);
        if (getIntent().getIntExtra(EXTRA_START_FRAGMENT, 0) == 2) {
            buildHelp();
        } else {
            buildAccount();
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(mRoot);
        setContentView(scroll);
    }

    private void buildAccount() {
        addText(getString(R.string.settings), 22);
        Account[] accounts = AccountManager.get(this).getAccountsByType(Sys.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            addText(accounts[0].name, 18);
            return;
        }
        addText(getString(R.string.sign_in_to_access_all_the_videos_on_your_PC_from_your_mobile_device), 16);
        addResultButton(R.string.sign_in, 1);
        addText(getString(R.string.message_no_cloud_pc_on_activity), 16);
        addResultButton(R.string.menu_text_signin_acer_cloud, 2);
    }

    private void buildHelp() {
        addText(getString(R.string.settings_category_help), 22);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package always exists
        }
        addText(getString(R.string.app_name) + (version != null ? " " + version : ""), 18);
        addText(getString(R.string.sign_in_to_access_all_the_videos_on_your_PC_from_your_mobile_device), 16);
        addText(getString(R.string.use_collections_to_browse_your_videos_your_way_on_all_of_your_devices), 16);
    }

    private void addText(String text, int sp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setPadding(0, mPad / 2, 0, mPad / 2);
        mRoot.addView(view);
    }

    private void addResultButton(int textResId, final int result) {
        Button button = new Button(this);
        button.setText(textResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(result);
                finish();
            }
        });
        mRoot.addView(button);
    }
}
