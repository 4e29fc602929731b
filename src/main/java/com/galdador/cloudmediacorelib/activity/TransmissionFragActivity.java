/*
 * Hosts the transfer list fragment and serves as its bridge to the platform: the fragment calls
 * back to get the CcdiClient and cloud PC id, to check for sign-in or device changes, to register
 * a receiver bound to its Handler, and to drive two action bar buttons. Button state lives in
 * three flags that the fragment sets. Each setter invalidates the menu, and onCreateOptionsMenu
 * rebuilds the items from those flags, so the bar shows the latest state. Taps go to listeners the
 * fragment registered, not to code in this class.
 */
package com.galdador.cloudmediacorelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.fragment.TransmissionFrag;

/**
 * The transfer queue screen: hosts TransmissionFrag with the direction of the intent extra
 * (1 download, 2 upload) and gives it the pause/resume-all and stop-all action bar buttons.
 */
public class TransmissionFragActivity extends ActionBarActivity {
    /**
     * Also used as the key of the fragment's argument Bundle, so the fragment reads the direction
     * under the same name.
     */
    public static final String EXTRA_TRANSMISSION_DIRECTION = "com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION";
    private static final int MENU_PAUSE_RESUME = 1;
    private static final int MENU_STOP_ALL = 2;

    /**
     * Created once per activity instance and handed to the fragment through getCcdiClient.
     */
    private CcdiClient mCcdiClient;
    private PSNStatusReceiver mPSNReceiver;
    private View.OnClickListener mStopAllListener;
    private View.OnClickListener mResumeAllListener;
    /**
     * These flags are read only in onCreateOptionsMenu, and they start false, so no button shows
     * until the fragment asks for one.
     */
    private boolean mPauseResumeVisible;
    private boolean mStopAllVisible;
    private boolean mResumeAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCcdiClient = new CcdiClient(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the old fragment itself, so adding one here
        // too would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing extra falls back to 1, the download direction.
            args.putInt(EXTRA_TRANSMISSION_DIRECTION, getIntent().getIntExtra(EXTRA_TRANSMISSION_DIRECTION, 1));
            Fragment frag = new TransmissionFrag();
            frag.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
    }

    public CcdiClient getCcdiClient() {
        return mCcdiClient;
    }

    public long getCloudPCId() {
        // Gives -1 when no cloud PC id has been stored, so checkCloudPcIdChange then reports a
        // change for any other id.
        return Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", -1L);
    }

    /** True when the cloud PC is no longer the one with this id. */
    public boolean checkCloudPcIdChange(long cloudPCId) {
        return cloudPCId != getCloudPCId();
    }

    /** True (and the screen closes) when the sign-in state is no longer hadAccount. */
    public boolean isSignInStatusChanged(boolean hadAccount) {
        boolean changed = hadAccount != Sys.isSignedInAcerCloud(this);
        if (changed) {
            finish();
        }
        return changed;
    }

    /** Cloud PC changes are posted to the fragment's handler (6300 / 6301). */
    public void setTopFragHandler(Handler handler) {
        // Only the first call registers; a later call with another handler is ignored until
        // clearTopFragHandler has run.
        if (mPSNReceiver == null) {
            mPSNReceiver = new PSNStatusReceiver();
            mPSNReceiver.setHandler(handler);
            registerReceiver(mPSNReceiver, mPSNReceiver.getIntentFilter());
        }
    }

    public void clearTopFragHandler(Handler handler) {
        // The null check keeps a second call from unregistering a receiver that is no longer
        // registered, which the platform rejects with an exception.
        if (mPSNReceiver != null) {
            unregisterReceiver(mPSNReceiver);
            mPSNReceiver = null;
        }
    }

    public void restartActivity() {
        finish();
        // The copied intent keeps the same direction extra, so the new instance shows the same
        // queue.
        startActivity(new Intent(getIntent()));
    }

    public void setActionTitle(int direction) {
        // Only direction 1 sets a title; any other value leaves the current one.
        if (direction == 1) {
            getSupportActionBar().setTitle(R.string.menu_download_queue);
        }
    }

    public void setStopAllBtnClickListener(View.OnClickListener listener) {
        mStopAllListener = listener;
    }

    public void setResumeAllBtnClickListener(View.OnClickListener listener) {
        mResumeAllListener = listener;
    }

    public void resetActionButtons() {
        mPauseResumeVisible = false;
        mStopAllVisible = false;
        supportInvalidateOptionsMenu();
    }

    public void setPauseResumeBtnVisibility(int visibility) {
        mPauseResumeVisible = visibility == View.VISIBLE;
        supportInvalidateOptionsMenu();
    }

    public void setStopAllBtnVisibility(int visibility) {
        mStopAllVisible = visibility == View.VISIBLE;
        supportInvalidateOptionsMenu();
    }

    /** resumeAll: the queue is paused, so the button offers resume. */
    public void updatePauseResumeIcon(boolean resumeAll) {
        mResumeAll = resumeAll;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mPauseResumeVisible) {
            // Example: with both pause/resume flags true this adds a "resume all" item with the
            // resume icon; with mResumeAll false it offers pause all instead.
            menu.add(0, MENU_PAUSE_RESUME, 0, mResumeAll ? R.string.resume_all : R.string.pause_all)
                    .setIcon(mResumeAll ? R.drawable.ic_resume : R.drawable.ic_pauseall)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (mStopAllVisible) {
            menu.add(0, MENU_STOP_ALL, 0, R.string.stop_all).setIcon(R.drawable.ic_stopall)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View.OnClickListener listener = null;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_PAUSE_RESUME:
                // One listener serves both states of this button, so the listener itself must
                // decide whether to pause or resume.
                listener = mResumeAllListener;
                break;
            case MENU_STOP_ALL:
                listener = mStopAllListener;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // With no listener registered the tap is still consumed and does nothing.
        if (listener != null) {
            // The content view is passed as the clicked view, since a menu item has no view of its
            // own.
            listener.onClick(findViewById(android.R.id.content));
        }
        return true;
    }
}
