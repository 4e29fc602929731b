/*
 * Shows a drop-down list rebuilt on each show: an optional null placeholder for the library,
 * followed by the devices of one type read from DBManager. Rows come from an ArrayAdapter over
 * that same list. A tap records the position in a static shared by every instance, dismisses the
 * window and reports the device. Because the mark is a position rather than a device, it points at
 * whatever row sits there once the device list changes.
 */
package com.galdador.cloudmediacorelib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;

import java.util.ArrayList;

/**
 * Drop-down list of the media servers in the DLNA cache, optionally led by the own library entry
 * (position 0, device null). The chosen entry stays marked across instances until
 * initSelectedBtn.
 */
public class DLNAPopupWindow {
    /**
     * Shared by all instances. Position 0 is the library entry when one is shown and otherwise the
     * first device, so initSelectedBtn marks that row.
     */
    private static int sSelectedPos = 0;

    public interface OnDeviceItemClickListener {
        void onClick(View view, DlnaDevice device, int position);
    }

    private final Context mContext;
    private final DBManager mDBManager;
    private final int mLibraryTitleRes;
    private final int mLibraryIconRes;
    private final boolean mHasLibrary;
    private final int mDeviceType;
    private final PopupWindow mWindow;
    private final ArrayList<DlnaDevice> mDevices = new ArrayList<DlnaDevice>();
    private OnDeviceItemClickListener mListener;

    /** deviceType: the DlnaDevice type listed (2 media servers). */
    public DLNAPopupWindow(View anchor, DBManager dbManager, int libraryTitleRes, int libraryIconRes,
            boolean hasLibrary, int deviceType) {
        mContext = anchor.getContext();
        mDBManager = dbManager;
        mLibraryTitleRes = libraryTitleRes;
        mLibraryIconRes = libraryIconRes;
        mHasLibrary = hasLibrary;
        mDeviceType = deviceType;
        mWindow = new PopupWindow(mContext);
        // Converts 260 density-independent pixels to pixels, for example 520 at density 2.0.
        mWindow.setWidth((int) (260 * mContext.getResources().getDisplayMetrics().density));
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setFocusable(true);
        // Being focusable and outside-touchable with a background set means a touch outside the
        // list dismisses the window.
        mWindow.setOutsideTouchable(true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public static void initSelectedBtn() {
        sSelectedPos = 0;
    }

    public void setOnDeviceItemClickListener(OnDeviceItemClickListener listener) {
        mListener = listener;
    }

    /** Device icons are not loaded: every server shows the default icon. */
    public void setImageDownload(ImageDownloader downloader) {
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void show(View anchor) {
        mDevices.clear();
        if (mHasLibrary) {
            // The null placeholder keeps the library at position 0, so list positions match the
            // positions reported to the listener.
            mDevices.add(null);
        }
        for (DlnaDevice d : mDBManager.getDevices(mDeviceType)) {
            mDevices.add(d);
        }
        ListView list = new ListView(mContext);
        list.setAdapter(new ArrayAdapter<DlnaDevice>(mContext, android.R.layout.simple_list_item_1, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when given one; otherwise it inflates the platform's
                // single-line item, whose root is a TextView.
                TextView tv = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext).inflate(
                        android.R.layout.simple_list_item_1, parent, false));
                DlnaDevice d = mDevices.get(position);
                tv.setText(d == null ? mContext.getString(mLibraryTitleRes) : d.getDeviceName());
                tv.setTextColor(Color.BLACK);
                tv.setCompoundDrawablesWithIntrinsicBounds(d == null ? mLibraryIconRes
                        : android.R.drawable.ic_menu_share, 0, 0, 0);
                tv.setCompoundDrawablePadding(tv.getPaddingLeft());
                tv.setGravity(Gravity.CENTER_VERTICAL);
                // A mark past the end of the list, left after devices disappeared, highlights no
                // row.
                tv.setBackgroundColor(position == sSelectedPos ? Color.LTGRAY : Color.TRANSPARENT);
                return tv;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored before the listener runs, so a popup shown from inside the callback
                // already marks the new row. The listener receives null for the library entry.
                sSelectedPos = position;
                mWindow.dismiss();
                if (mListener != null) {
                    mListener.onClick(view, mDevices.get(position), position);
                }
            }
        });
        mWindow.setContentView(list);
        mWindow.showAsDropDown(anchor);
    }
}
