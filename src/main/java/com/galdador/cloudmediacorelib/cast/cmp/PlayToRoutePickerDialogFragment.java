package com.galdador.cloudmediacorelib.cast.cmp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
    private ListView mList;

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

    /** Its own content view: without one isVisible() stays false and route events never refresh the list. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.playto_title);
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice);
        mList = new ListView(getActivity());
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                if (getActivity() instanceof OnPlayToPickerDialogChangedListener) {
                    ((OnPlayToPickerDialogChangedListener) getActivity())
                            .onSelectedRouteId(mShownRoutes.get(which).getId());
                }
                dismiss();
            }
        });
        return mList;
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
        if (mAdapter == null || mRoutes == null) {
            return;
        }
        mShownRoutes.clear();
        mAdapter.clear();
        for (PacrelableRouteInfo route : mRoutes) {
            if (route.isDefault() || route.isEnabled()) {
                mShownRoutes.add(route);
                mAdapter.add(route.getName());
            }
        }
        for (int i = 0; i < mShownRoutes.size(); i++) {
            mList.setItemChecked(i, mShownRoutes.get(i).isSelected());
        }
    }
}
