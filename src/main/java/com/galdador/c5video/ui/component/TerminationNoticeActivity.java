/*
 * Shows a termination notice page in a WebView and records that the user has read it. The page URL
 * comes from the intent extra ARGUMENT_NOTICE_URL when one is given. Otherwise it is looked up by
 * language and country in a "key|value" string-array resource, with English as the fallback. While
 * a page loads, a progress ring animates. Any navigation the page attempts opens in an external
 * app instead. Leaving via the back arrow, or via the back key once loading has finished, copies
 * the server's notice stage into the user's "already read" preference.
 */
package com.galdador.c5video.ui.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.galdador.aop.debug.L;
import com.galdador.c5video.R;
import com.galdador.cloudbaselib.component.database.PreferencesManager;

import java.util.HashMap;
import java.util.Locale;

public class TerminationNoticeActivity extends Activity {
    private static final String TAG = "TerminationNoticeActivity";

    public static final String ARGUMENT_NOTICE_URL = "argument_termination_notice_url";

    /**
     * Set on the first finished page load and never reset. It decides whether the back key records
     * the notice as read.
     */
    private boolean mWebPageLoadingCompleted;
    private WebView mWebView = null;
    private ImageView mLoadingProgress = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termination_notice);

        View backAction = findViewById(R.id.back_action);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAndRecord();
            }
        });

        // The drawable must be an AnimationDrawable for the cast below. The start is posted so it
        // runs after the view is attached to the window, not during onCreate.
        mLoadingProgress = (ImageView) findViewById(R.id.progressRing);
        mLoadingProgress.post(new Runnable() {  // Kick off animation
            @Override
            public void run() {
                final AnimationDrawable anim = (AnimationDrawable) mLoadingProgress.getDrawable();

                // The animation is restarted only when it is not already running.
                if(!anim.isRunning()) {
                    anim.stop();
                    anim.start();
                }
            }
        });

        mWebView = (WebView) findViewById(R.id.notice_content);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebPageLoadingCompleted = true;

                setLoadingProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setLoadingProgressVisibility(View.VISIBLE);
            }

            // onPageStarted and onPageFinished share this helper. The ring is re-animated only
            // when it becomes visible, and is simply hidden when loading finishes.
            private void setLoadingProgressVisibility(final int visibility) {
                if(mLoadingProgress == null) {
                    L.w(TAG, "mLoadingProgress is null.");
                } else {
                    mLoadingProgress.setVisibility(visibility);
                    if(visibility == View.VISIBLE) {
                        mLoadingProgress.post(new Runnable() {  // Kick off animation
                            @Override
                            public void run() {
                                final AnimationDrawable anim = (AnimationDrawable) mLoadingProgress.getDrawable();
                                if(!anim.isRunning()) {
                                    anim.stop();
                                    anim.start();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open the link as the default browser app.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Returning true stops the WebView from loading the target itself. loadUrl calls
                // made by this activity do not pass through here.
                startActivity(intent);
                return true;  // Inform the webview that we have handled the URL itself.
            }
        });

        // An explicit URL extra takes priority, and the return skips the locale lookup.
        if(getIntent().getExtras() != null) {
            String url = getIntent().getExtras().getString(ARGUMENT_NOTICE_URL);

            if(url != null) {
                mWebView.loadUrl(url);
                return;
            }
        }

        // Use locale-sensitive URL if no URL is specified.
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();

        String url;
        HashMap<String, String> URLArray = parseStringArray(R.array.termination_notice_lang_array);
        // Examples: zh with CN uses zh_CN, while zh with TW or any other country uses zh_TW. pt
        // with PT uses pt_PT, and pt with BR uses pt. Any other language uses its own code as the
        // key.
        switch(lang) {
            case "zh":
                if(country.equals("CN")) {
                    url = URLArray.get("zh_CN");
                } else {
                    url = URLArray.get("zh_TW");
                }
                break;

            case "pt":
                if(country.equals("PT")) {
                    url = URLArray.get("pt_PT");
                } else {
                    url = URLArray.get("pt");
                }
                break;

            default:
                url = URLArray.get(lang);
                // A language with no entry falls back to "en". If "en" is also missing, url stays
                // null.
                if(url == null) {
                    url = URLArray.get("en");
                }
        }

        Log.i(TAG, "Locale is: " + lang + ", " + country + ". URL is: " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed() already finishes the activity. The stage is recorded only when the
        // page has loaded, so backing out mid-load does not mark the notice as read.
        if(mWebPageLoadingCompleted) {
            finishAndRecord();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void finishAndRecord() {
        // Record that we have read the notice from the last server stage.
        int serverStage = PreferencesManager.getInt(this, "key_termination_announce_stage", 1);
        PreferencesManager.putInt(this, "key_user_stage_already_read_notice", serverStage);

        finish();
    }

    private HashMap<String, String> parseStringArray(int stringArrayResourceId) {
        String[] spiralLevelArray = getResources().getStringArray(stringArrayResourceId);
        HashMap<String, String> outputArray = new HashMap<>();

        for (String s : spiralLevelArray) {
            // With a limit of 2, only the first '|' splits, so "a|b|c" becomes key "a" and value
            // "b|c". Each entry must contain a '|', because index 1 is read unconditionally.
            String[] splitResult = s.split("\\|", 2);   // Get the "key|value" pair
            outputArray.put(splitResult[0], splitResult[1]);
        }

        return outputArray;
    }
}
