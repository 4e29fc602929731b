/* Stand-in for the suite's welcome / sign-in screens: a plain form. "Sign in" with a non-empty user name
 * signs that user in to the cloud (see CloudAccount) and returns RESULT_OK; "Later" (welcome page that may
 * be skipped) returns 195; Back on the welcome page returns 196 (leave the app), else RESULT_CANCELED. */
package com.galdador.aop.accounts;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.stubs.CloudAccount;

public class SignInActivity extends Activity {
    static final String EXTRA_WELCOME = "welcome";
    static final String EXTRA_SKIPPABLE = "skippable";
    static final String EXTRA_TITLES = "titles";
    static final String EXTRA_DESCRIPTIONS = "descriptions";
    private static final int RESULT_LATER = 195;
    private static final int RESULT_LEAVE = 196;

    private EditText mUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int[] titles = getIntent().getIntArrayExtra(EXTRA_TITLES);
        int[] descriptions = getIntent().getIntArrayExtra(EXTRA_DESCRIPTIONS);
        for (int i = 0; titles != null && i < titles.length; i++) {
            addText(layout, titles[i]);
            addText(layout, descriptions[i]);
        }
        mUserName = new EditText(this);
        mUserName.setHint("Email");
        mUserName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        layout.addView(mUserName);
        EditText password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        layout.addView(password);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mUserName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    mUserName.setError("Enter your email");
                    return;
                }
                CloudAccount.signIn(SignInActivity.this, name);
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(signIn);
        if (getIntent().getBooleanExtra(EXTRA_SKIPPABLE, false)) {
            Button later = new Button(this);
            later.setText("Later");
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_LATER);
                    finish();
                }
            });
            layout.addView(later);
        }
        setContentView(layout);
    }

    private void addText(LinearLayout layout, int resId) {
        if (resId != 0) {
            TextView text = new TextView(this);
            text.setText(resId);
            layout.addView(text);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(getIntent().getBooleanExtra(EXTRA_WELCOME, false) ? RESULT_LEAVE : RESULT_CANCELED);
        finish();
    }
}
