package com.galdador.cloudbaselib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.sign_in);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        root.addView(title);
        TextView account = new TextView(this);
        account.setText(name);
        account.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        account.setPadding(0, pad, 0, pad);
        root.addView(account);

        LinearLayout buttons = new LinearLayout(this);
        Button no = new Button(this);
        no.setText(R.string.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(no, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button yes = new Button(this);
        yes.setText(R.string.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AccountApi(AccountConfirmActivity.this).relogin(name, 0);
                setResult(RESULT_YES);
                finish();
            }
        });
        buttons.addView(yes, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }
}
