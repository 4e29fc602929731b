/*
 * Base activity that drives a play-to control, either an image button or an action-bar menu item,
 * plus an optional indicator bar, from a route list supplied by a background service. On start it
 * reads sign-in and media-server state, refreshes the controls, and starts and binds the service
 * the subclass names; on stop it deinitialises the CcdiClient SDK and unbinds. The route list and
 * a Handler arrive together in onGetRouteListFromServiced; later route callbacks post their list
 * edits to that Handler, and onServiceDisConnected drops the list. Opening and dismissing the
 * picker dialog switch the subclass's media callback mode.
 */
package com.galdador.cloudmediacorelib.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRoutePickerDialogFragment;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;

import java.util.List;

public abstract class PlayToBaseFragActivity extends ActionBarActivity implements
		PlayToRoutePickerDialogFragment.OnPlayToPickerDialogChangedListener {

	private static final String TAG = PlayToBaseFragActivity.class
			.getSimpleName();
	private PlayToRoutePickerDialogFragment mPlayToRoutePickerDialogFragment;
	private static final int TYPE_PLAY_TO_ITEM_MENU = 1;
	private static final int TYPE_PLAY_TO_ITEM_IMAGE = 2;
	/**
	 * Selects which control the dispatching update methods refresh: 0 until setPlayToButton or
	 * setPlayToMenuItem is called, then whichever was called last; at 0 the dispatchers do
	 * nothing.
	 */
	private int mPlayToItemType = 0;
	private LinearLayout mIndicatorBar;
	private ImageView mPlayToImage;
	private MenuItem mPlayToMenuItem;
	private TextView mIndicatorBarTextView;
	/**
	 * Null before the list arrives and after a disconnect; getSelectedRoute, hasValidRoute and the
	 * posted runnables treat null as no routes.
	 */
	private List<PacrelableRouteInfo> mRouteInfos;
	private Handler mHandler;
	private boolean mIsUserSignedIn;
	private boolean mHasMediaServer = false;
	private boolean mPlayToVisibility = true;
	private boolean mPlayToIndicatorBarVisibility = true;
	/**
	 * Set when the route list arrives and cleared on disconnect; the route callbacks ignore events
	 * while it is false.
	 */
	private boolean mIsServiceConnected = false;
	private CcdiClient mCcdiClient = null;
	private ServiceBinder mServiceBinder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesManager.getString(getApplicationContext(),
				"com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", null);
		// The client is not initialised here; initSDK does that, and onStop calls deInitSDK on
		// every stop.
		mCcdiClient = new CcdiClient(this,
				Sys.getAppTitleId(getApplicationContext().getPackageName()));

		// App type 2 needs the background sync mode updated.
		if (Sys.getAppType(getPackageName()) == 2) {
			try {
				L.i(TAG, "execute updateBackgroundSyncMode");
				mCcdiClient.updateBackgroundSyncMode(true);
			} catch (AcerCloudException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// These two flags gate all play-to controls: when both are false, the button, menu item
		// and indicator bar are hidden.
		mHasMediaServer = AcerDmsProvider.isAcerMediaServerInstalled(this);
		mIsUserSignedIn = Sys.isSignedInAcerCloud(this);

		updatePlayToButtonStatus();
		updatePlayToButtonVisibility();
		updatePlayToIndicatorBar();

		String serviceAction = getBgpServiceAction();
		ServiceConnection serviceCallback = getBgpServiceConnection();

		// The service is started and bound only when the subclass returns a non-empty action and a
		// connection; otherwise no binder is kept and onStop skips unbinding.
		if (serviceAction != null && serviceAction.length() > 0
				&& serviceCallback != null) {
			// setPackage limits the intent to a service in this app's own package.
			Intent intent = new Intent(serviceAction).setPackage(getPackageName());

			// Starting as well as binding means unbinding in onStop does not by itself end the
			// service.
			startService(intent);

			// The wrapper forwards connect and disconnect events to the subclass's callback, and
			// keeping it lets onStop unbind the same connection object.
			mServiceBinder = new ServiceBinder(serviceCallback);
			bindService(intent, mServiceBinder, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Deinit errors are only logged, so the unbinding below still runs.
			mCcdiClient.deInitSDK();
		} catch (AcerCloudIllegalStateException e) {
			L.e(TAG, "destory ccdiclient error!");
			e.printStackTrace();
		}

		if (mServiceBinder != null) {
			unbindService(mServiceBinder);
			mServiceBinder = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public abstract String getBgpServiceAction();

	public abstract ServiceConnection getBgpServiceConnection();

	/**
	 * Registering an image makes it the control the dispatchers refresh, and applies the current
	 * visibility and icon at once.
	 */
	public void setPlayToButton(ImageView item) {
		if (item != null) {
			mPlayToItemType = TYPE_PLAY_TO_ITEM_IMAGE;
			mPlayToImage = item;
			mPlayToImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeviceDialog();
				}
			});
			updatePlayToImageItemVisibility();
			updatePlayToImageItemStatus();
		} else {
			L.w(TAG, "item is null");
		}
	}

	/**
	 * The views are looked up in the activity's current layout, so this must run after that layout
	 * is set; until then the bar methods only log.
	 */
	public void setupIndicatorBar() {
		mIndicatorBar = (LinearLayout) findViewById(R.id.playto_indicator_bar);
		mIndicatorBarTextView = (TextView) findViewById(R.id.playto_indicator_bar_textView);
		L.i(TAG, "bar: " + mIndicatorBar);
		updatePlayToIndicatorBar();
	}

	public void setPlayToMenuItem(MenuItem item) {
		if (item != null) {
			mPlayToItemType = TYPE_PLAY_TO_ITEM_MENU;
			mPlayToMenuItem = item;
			mPlayToMenuItem
					.setOnMenuItemClickListener(mPlayToMenuItemClickListener);
			updatePlayToMenuItemVisibility();
			updatePlayToMenuItemStatus();
		} else {
			L.w(TAG, "mPlayToMenuItem is null");
		}
	}

	public void updatePlayToButtonVisibility() {
		if (mPlayToItemType == TYPE_PLAY_TO_ITEM_MENU) {
			updatePlayToMenuItemVisibility();
		} else if (mPlayToItemType == TYPE_PLAY_TO_ITEM_IMAGE) {
			updatePlayToImageItemVisibility();
		}
	}

	public void updatePlayToButtonStatus() {
		if (mPlayToItemType == TYPE_PLAY_TO_ITEM_MENU) {
			updatePlayToMenuItemStatus();
		} else if (mPlayToItemType == TYPE_PLAY_TO_ITEM_IMAGE) {
			updatePlayToImageItemStatus();
		}
	}

	/**
	 * Shows the bar only when its view exists, the user is signed in or a media server is
	 * installed, the bar is allowed, and the selected route is not the default one; the text names
	 * that route.
	 */
	private void updatePlayToIndicatorBar() {
		if (mIndicatorBar == null) {
			L.w(TAG, "mIndicatorBar is null");
		} else if (!(mIsUserSignedIn || mHasMediaServer)
				|| !mPlayToIndicatorBarVisibility) {
			hidePlayToIndicatorBar();
		} else {
			PacrelableRouteInfo info = getSelectedRoute();
			if (info == null || info.isDefault()) {
				hidePlayToIndicatorBar();
			} else {
				showPlayToIndicatorBar();
				mIndicatorBarTextView.setText(getResources().getString(
						R.string.playto_on_other_device, info.getName()));
			}
		}
	}

	public void showPlayToIndicatorBar() {
		if (mIndicatorBar == null) {
			L.w(TAG, "mIndicatorBar is null");
		} else {
			mIndicatorBar.setVisibility(View.VISIBLE);
		}
	}

	public void hidePlayToIndicatorBar() {
		if (mIndicatorBar == null) {
			L.w(TAG, "mIndicatorBar is null");
		} else {
			mIndicatorBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The off icon means output goes to the default route and the on icon means another route is
	 * selected; with no list, or no selected or default route, the image is hidden.
	 */
	private void updatePlayToImageItemStatus() {
		if (mPlayToImage == null) {
			L.w(TAG, "mPlayToImage is null.");
		} else {
			PacrelableRouteInfo info = getSelectedRoute();
			if (info == null) {
				mPlayToImage.setVisibility(View.GONE);
			} else {
				L.v(TAG,
						"selected route: " + info.getName() + ", isDefault: "
								+ info.isDefault());
				if (info.isDefault()) {
					mPlayToImage
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.sel_controller_playto_off));
				} else {
					mPlayToImage
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.sel_controller_playto_on));
				}
			}
		}
	}

	/**
	 * Checked in order: play-to switched off by the caller, neither signed in nor a media server,
	 * or no enabled non-default route each hide the image.
	 */
	private void updatePlayToImageItemVisibility() {
		if (mPlayToImage == null) {
			L.w(TAG, "mPlayToImage is null.");
		} else if (!mPlayToVisibility) {
			mPlayToImage.setVisibility(View.GONE);
		} else if (!(mIsUserSignedIn || mHasMediaServer)) {
			mPlayToImage.setVisibility(View.GONE);
		} else if (hasValidRoute()) {
			mPlayToImage.setVisibility(View.VISIBLE);
		} else {
			mPlayToImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors the image status logic on the menu item icon; this method can hide the item but only
	 * the visibility method shows it.
	 */
	private void updatePlayToMenuItemStatus() {
		if (mPlayToMenuItem == null) {
			L.v(TAG, "mPlayToMenuItem is null");
		} else {
			PacrelableRouteInfo info = getSelectedRoute();
			if (info == null) {
				mPlayToMenuItem.setVisible(false);
			} else {
				L.v(TAG,
						"selected route: " + info.getName() + ", isDefault: "
								+ info.isDefault());
				if (info.isDefault()) {
					mPlayToMenuItem
							.setIcon(R.drawable.sel_controller_playto_off);
				} else {
					mPlayToMenuItem
							.setIcon(R.drawable.sel_controller_playto_on);
				}
			}
		}
	}

	private MenuItem.OnMenuItemClickListener mPlayToMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem menuitem) {
			showDeviceDialog();
			// Returning false leaves the click unconsumed, so normal menu handling still runs.
			return false;
		}
	};

	private void updatePlayToMenuItemVisibility() {
		if (mPlayToMenuItem == null) {
			L.v(TAG, "mPlayToMenuItem is null");
		} else if (!mPlayToVisibility) {
			mPlayToMenuItem.setVisible(false);
		} else if (!(mIsUserSignedIn || mHasMediaServer)) {
			mPlayToMenuItem.setVisible(false);
		} else if (hasValidRoute()) {
			mPlayToMenuItem.setVisible(true);
		} else {
			mPlayToMenuItem.setVisible(false);
		}
	}

	public void setPlayToVisibility(boolean isVisible) {
		mPlayToVisibility = isVisible;
		updatePlayToButtonVisibility();
	}

	public void setPlayToBarVisibility(boolean isVisible) {
		// Only stores the flag; the bar changes at the next updatePlayToIndicatorBar, such as on
		// start, in setupIndicatorBar, on a selection change, on a new route list or on
		// disconnect.
		mPlayToIndicatorBarVisibility = isVisible;
	}

	public abstract void changeMediaCallbackMode(int mode);

	private void showDeviceDialog() {
		// The default route is marked selected only when no other route is selected.
		PacrelableRouteInfo routeInfoDefault = null;
		boolean isUnSelectDefaultRoute = true;
		// Example: default route D plus route A, with A selected, leaves D unselected; if only D
		// is left, or no other route is selected, D is marked selected.
		for (PacrelableRouteInfo routeInfo : mRouteInfos) {
			if (routeInfo.isDefault()) {
				routeInfoDefault = routeInfo;
			} else if (routeInfo.isSelected()) {
				isUnSelectDefaultRoute = false;
			}
		}
		if (routeInfoDefault != null) {
			routeInfoDefault.setSelected(isUnSelectDefaultRoute);
		}

		mPlayToRoutePickerDialogFragment = new PlayToRoutePickerDialogFragment(
				mRouteInfos);
		// The subclass gets mode 1 before the picker shows, and onDismiss sets mode 4 when this
		// same fragment closes.
		changeMediaCallbackMode(1);
		mPlayToRoutePickerDialogFragment.show(getSupportFragmentManager(), TAG);
	}

	/**
	 * The list edit and refresh are posted to the service's Handler and run on its thread; nothing
	 * happens before the list has arrived.
	 */
	public void onRouteRemoved(final PacrelableRouteInfo route) {
		L.i(TAG, "route name: " + route.getName() + ", route id: "
				+ route.getId());
		if (mIsServiceConnected && mRouteInfos != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The list is gone once the service disconnected after this was posted.
					if (mRouteInfos == null)
						return;
					mRouteInfos.remove(route);
					updatePlayToButtonVisibility();
					if (mPlayToRoutePickerDialogFragment != null
							&& mPlayToRoutePickerDialogFragment.isVisible()) {
						mPlayToRoutePickerDialogFragment.onRouteRemoved(route);
					}
				}
			});
		}
	}

	/**
	 * The image control wins when both exist. Connecting swaps in an AnimationDrawable and starts
	 * it; finishing stops it and restores the on icon, and for the menu item also removes the
	 * action view and reattaches the click listener.
	 */
	private void controlMiracastAnimation(boolean isConnecting) {
		if (mPlayToImage != null) {
			// Show the connecting animation only while connecting to the selected sink.
			if(isConnecting){
				mPlayToImage.setImageResource(R.drawable.anim_playto_connecting);
				AnimationDrawable connectAnimation = (AnimationDrawable) mPlayToImage.getDrawable();
				if (isConnecting && !connectAnimation.isRunning())
					connectAnimation.start();
			}else{
				if (mPlayToImage.getDrawable() instanceof AnimationDrawable) {
					AnimationDrawable connectAnimation = (AnimationDrawable) mPlayToImage.getDrawable();
					connectAnimation.stop();
					mPlayToImage.setImageDrawable(getResources().getDrawable(R.drawable.sel_controller_playto_on));
				}
			}

		} else if (mPlayToMenuItem != null) {
			// Show the connecting animation only while connecting to the selected sink.
			if(isConnecting){
				// A freshly inflated ImageView from the action-view layout becomes the menu item's
				// action view; its drawable is expected to be an AnimationDrawable.
				LayoutInflater inflater = (LayoutInflater) getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.playto_action_view,
						null);
				ImageView iv = (ImageView) view.findViewById(R.id.btn_playto);
				iv.setVisibility(View.VISIBLE);
				AnimationDrawable connectAnimation = (AnimationDrawable) iv
						.getDrawable();
				if (!connectAnimation.isRunning()) {
					connectAnimation.start();
				}
				mPlayToMenuItem.setActionView(iv);
				mPlayToMenuItem.setVisible(true);
			}else{
				// A null action view means no animation was started, so there is nothing to stop.
				View actionView = mPlayToMenuItem.getActionView();
				if (actionView != null) {
					ImageView iv = (ImageView) actionView
							.findViewById(R.id.btn_playto);
					AnimationDrawable connectAnimation = (AnimationDrawable) iv
							.getDrawable();
					connectAnimation.stop();
					actionView.setVisibility(View.GONE);
					mPlayToMenuItem.setActionView(null);
					mPlayToMenuItem
							.setIcon(R.drawable.sel_controller_playto_on);
					mPlayToMenuItem
							.setOnMenuItemClickListener(mPlayToMenuItemClickListener);
				}
			}
		}
	}

	/**
	 * Copies the selected, connecting and enabled state onto the list entry that indexOf matches,
	 * since the other methods read that entry; routes not in the list are ignored.
	 */
	public void onRouteChanged(final PacrelableRouteInfo route) {
		L.i(TAG, "route name: " + route.getName() + ", route id: "
				+ route.getId() + ",isSelected:" + route.isSelected());
		if (mIsServiceConnected && mRouteInfos != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRouteInfos == null)
						return;
					int i = mRouteInfos.indexOf(route);
					if (i >= 0) {
						PacrelableRouteInfo info = mRouteInfos.get(i);
						info.setSelected(route.isSelected());
						info.setConnecting(route.isConnecting());
						info.setEnabled(route.isEnabled());
						if (mPlayToRoutePickerDialogFragment != null
								&& mPlayToRoutePickerDialogFragment
										.isVisible()) {
							mPlayToRoutePickerDialogFragment
									.onRouteChanged(route);
						}
						// The animation is driven only for the currently selected route, and only
						// when its route type is 1.
						if (route.getId().equals(getSelectedRouteId())
								&& route.getRouteType() == 1) {
							controlMiracastAnimation(route.isConnecting());
						}
					}

				}
			});
		}
	}

	/**
	 * Only the matching entry's selection flag changes; icon and indicator bar are refreshed, but
	 * visibility is not recomputed.
	 */
	public void onRouteUnselected(final PacrelableRouteInfo route) {
		L.i(TAG, "route name: " + route.getName() + ", route id: "
				+ route.getId() + ",isSelected:" + route.isSelected());
		if (mIsServiceConnected && mRouteInfos != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRouteInfos == null)
						return;
					int i = mRouteInfos.indexOf(route);
					if (i >= 0) {
						PacrelableRouteInfo info = mRouteInfos.get(i);
						info.setSelected(false);
						updatePlayToButtonStatus();
						updatePlayToIndicatorBar();
					}
				}
			});
		}
	}

	public void onRouteAdded(final PacrelableRouteInfo route) {
		L.i(TAG, "route name: " + route.getName() + ", route id: "
				+ route.getId() + ",isSelected:" + route.isSelected());
		if (mIsServiceConnected && mRouteInfos != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRouteInfos == null)
						return;
					mRouteInfos.add(route);
					updatePlayToButtonVisibility();
					if (mPlayToRoutePickerDialogFragment != null
							&& mPlayToRoutePickerDialogFragment.isVisible()) {
						mPlayToRoutePickerDialogFragment.onRouteAdded(route);
					}
				}
			});
		}
	}

	/**
	 * Other entries that were selected stay selected; getSelectedRoute then returns the first
	 * selected non-default entry in list order.
	 */
	public void onRouteSelected(final PacrelableRouteInfo route) {
		L.i(TAG, "route name: " + route.getName() + ", route id: "
				+ route.getId() + ",isSelected:" + route.isSelected());
		if (mIsServiceConnected && mRouteInfos != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRouteInfos == null)
						return;
					int i = mRouteInfos.indexOf(route);
					if (i >= 0) {
						PacrelableRouteInfo info = mRouteInfos.get(i);
						info.setSelected(true);
						updatePlayToButtonStatus();
						updatePlayToIndicatorBar();
					}
				}
			});
		}
	}

	private PacrelableRouteInfo getDefaultRoute() {
		if (mRouteInfos != null) {
			for (PacrelableRouteInfo info : mRouteInfos) {
				if (info.isDefault()) {
					return info;
				}
			}
		}
		return null;
	}

	public String getSelectedRouteId() {
		PacrelableRouteInfo info = getSelectedRoute();
		return info == null ? null : info.getId();
	}

	/**
	 * Returns the first selected non-default route in list order, else the default route, else
	 * null; it also returns null when no list has arrived.
	 */
	public PacrelableRouteInfo getSelectedRoute() {	
		if (mRouteInfos != null) {
			for (PacrelableRouteInfo info : mRouteInfos) {
				if (!info.isDefault() && info.isSelected()) {
					return info;
				}
			}
			return getDefaultRoute();
		}
		return null;
	}

	public boolean isInCloudPCRender() {
		PacrelableRouteInfo info = getSelectedRoute();
		return info != null && info.getRouteType() == 3;
	}

	/**
	 * Disabled routes and the default route never count, so a list holding only the default route
	 * keeps the control hidden.
	 */
	private boolean hasValidRoute() {
		if (mRouteInfos != null && mRouteInfos.size() >= 1) {
			for (PacrelableRouteInfo info : mRouteInfos) {
				if (!info.isDefault() && info.isEnabled()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null list or Handler is ignored. Otherwise the list is kept by reference and the first
	 * refresh runs on the Handler, in bar, visibility, status order.
	 */
	public void onGetRouteListFromServiced(List<PacrelableRouteInfo> infos,
			Handler handler) {
		if (infos != null && handler != null) {
			mIsServiceConnected = true;
			mRouteInfos = infos;
			mHandler = handler;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updatePlayToIndicatorBar();
					updatePlayToButtonVisibility();
					updatePlayToButtonStatus();
				}

			});
		}
	}

	/**
	 * Unlike the route callbacks, this refresh runs directly. With the list null, the bar and the
	 * button end up hidden wherever their views exist.
	 */
	public void onServiceDisConnected() {
		mIsServiceConnected = false;
		mRouteInfos = null;
		updatePlayToIndicatorBar();
		updatePlayToButtonVisibility();
	}

	@Override
	public void onDismiss(PlayToRoutePickerDialogFragment dialogFragment) {
		// The identity check stops a dismissal of an older picker from clearing the current one or
		// resetting the mode.
		if (mPlayToRoutePickerDialogFragment == dialogFragment) {
			mPlayToRoutePickerDialogFragment = null;
			changeMediaCallbackMode(4);
		}
	}

	/**
	 * Holds the subclass's connection behind an object the activity owns, so onStop can pass that
	 * same object to unbindService.
	 */
	private class ServiceBinder implements ServiceConnection {
		ServiceConnection mCallback = null;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
		}
	};

	/**
	 * Logs when the client is missing but still returns it, so callers must handle null.
	 */
	public CcdiClient getCcdiClient() {
		if (mCcdiClient == null) {
			L.e(TAG, "getCcdiClient() error, mCcdClient is null");
		}
		return mCcdiClient;
	}

	/**
	 * The default listener only logs the init result; setSDKInitListener must be called before
	 * initSDK for a replacement to take effect.
	 */
	private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
		@Override
		public void onResult(int ret) {
			L.i(TAG, "initial ccdiclient result:" + ret);
		}
	};

	public void setSDKInitListener(CcdiClient.OnSDKInitListener listener) {
		mSDKIniListener = listener;
	}

	/**
	 * Does nothing without a client; init failures are logged rather than thrown.
	 */
	protected void initSDK() {
		if (mCcdiClient != null) {
			try {
				mCcdiClient.initSDK(mSDKIniListener, false);
			} catch (AcerCloudException e) {
				e.printStackTrace();
				Log.e(TAG,
						"CcdiClient initial error with exception: "
								+ e.getMessage());
			}
		}
	}
}
