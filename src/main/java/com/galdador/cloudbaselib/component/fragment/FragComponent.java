package com.galdador.cloudbaselib.component.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Fragment and layout switching helpers shared by the screens, and the fragment currently on top
 * (each top-level fragment sets itself in onStart).
 */
public class FragComponent {
    /** setFragment mode that adds the fragment over the container's current one; 2 replaces it. */
    private static final int MODE_ADD = 1;

    private static Fragment sTopFragment;

    private FragComponent() {
    }

    public static synchronized Fragment getTopFragment() {
        return sTopFragment;
    }

    public static synchronized void setTopFragment(Fragment fragment) {
        sTopFragment = fragment;
    }

    /**
     * Removes every fragment the manager holds, e.g. the ones restored from a saved state, so the
     * activity builds its fragments anew. Before the activity's onCreate the manager holds none.
     */
    public static void cleanObsoleteFragment(FragmentManager fm, Activity activity) {
        if (fm == null || activity == null) {
            return;
        }
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fragments) {
            if (f != null) {
                ft.remove(f);
                if (f == getTopFragment()) {
                    setTopFragment(null);
                }
            }
        }
        ft.commitAllowingStateLoss();
    }

    /** Puts the first fragment of a screen in the container; mode 1 adds, 2 replaces. */
    public static void setFragment(int containerId, Fragment fragment, int mode, FragmentActivity activity) {
        if (fragment == null || activity == null) {
            return;
        }
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (mode == MODE_ADD) {
            ft.add(containerId, fragment);
        } else {
            ft.replace(containerId, fragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces the container's fragment with the given one; with addToBackStack the back key
     * returns to the replaced fragment.
     */
    public static void switchFragment(int containerId, FragmentManager fm, Fragment fragment,
            boolean addToBackStack) {
        if (fm == null || fragment == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces the view viewId of the activity with the root of layoutId, at the same place
     * in its parent. The new root keeps viewId when it has no id of its own.
     */
    public static void switchLayout(int viewId, int layoutId, Activity activity) {
        View old = activity.findViewById(viewId);
        if (old == null || !(old.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) old.getParent();
        int index = parent.indexOfChild(old);
        View view = activity.getLayoutInflater().inflate(layoutId, parent, false);
        if (view.getId() == View.NO_ID) {
            view.setId(viewId);
        }
        parent.removeViewAt(index);
        parent.addView(view, index);
    }
}
