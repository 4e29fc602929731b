package com.galdador.cloudbaselib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.c5video.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Asks whether to go on with the cloud account of the device while the app itself is not signed
 * in to it. Yes signs in again with that account and returns RESULT_YES; No returns
 * RESULT_CANCELED.
 */
public class AccountConfirmActivity extends Activity {
    public static final int RESULT_YES = RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType(Sys.ACCOUNT_TYPE);
        final String name = accounts.length > 0 ? accounts[0].name : "";
        setContentView(R.layout.activity_account_confirm);
        ((TextView) findViewById(R.id.account_confirm_name)).setText(name);
        findViewById(R.id.account_confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.account_confirm_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AccountApi(AccountConfirmActivity.this).relogin(name, 0);
                setResult(RESULT_YES);
                finish();
            }
        });
    }
}
