package com.galdador.cloudmediacorelib.cast.cmp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galdador.cloudmediacorelib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The play-to device picker: lists the default route and the enabled routes, the selected one
 * checked. A pick is passed to the activity's OnPlayToPickerDialogChangedListener.onSelectedRouteId,
 * and closing the dialog to its onDismiss.
 */
public class PlayToRoutePickerDialogFragment extends DialogFragment {

    public interface OnPlayToPickerDialogChangedListener {
        void onSelectedRouteId(String routeId);

        void onDismiss(PlayToRoutePickerDialogFragment dialogFragment);
    }

    private List<PacrelableRouteInfo> mRoutes;
    private final List<PacrelableRouteInfo> mShownRoutes = new ArrayList<PacrelableRouteInfo>();
    private ArrayAdapter<String> mAdapter;

    public PlayToRoutePickerDialogFragment() {
    }

    /** The list is kept, not copied: the activity updates it and then calls the onRoute* methods. */
    public PlayToRoutePickerDialogFragment(List<PacrelableRouteInfo> routes) {
        mRoutes = routes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mRoutes == null) {
            // Re-created by the system without its route list.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.playto_title)
                .setSingleChoiceItems(mAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof OnPlayToPickerDialogChangedListener) {
                            ((OnPlayToPickerDialogChangedListener) getActivity())
                                    .onSelectedRouteId(mShownRoutes.get(which).getId());
                        }
                        dismiss();
                    }
                }).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof OnPlayToPickerDialogChangedListener) {
            ((OnPlayToPickerDialogChangedListener) getActivity()).onDismiss(this);
        }
    }

    public void onRouteAdded(PacrelableRouteInfo route) {
        refresh();
    }

    public void onRouteRemoved(PacrelableRouteInfo route) {
        refresh();
    }

    public void onRouteChanged(PacrelableRouteInfo route) {
        refresh();
    }

    private void refresh() {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (mAdapter == null || dialog == null || mRoutes == null) {
            return;
        }
        mShownRoutes.clear();
        mAdapter.clear();
        ListView list = dialog.getListView();
        for (PacrelableRouteInfo route : mRoutes) {
            if (route.isDefault() || route.isEnabled()) {
                mShownRoutes.add(route);
                mAdapter.add(route.getName());
            }
        }
        for (int i = 0; i < mShownRoutes.size(); i++) {
            list.setItemChecked(i, mShownRoutes.get(i).isSelected());
        }
    }
}
