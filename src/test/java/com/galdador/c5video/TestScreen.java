package com.galdador.c5video;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** What the tests do on a screen as a user would: wait for the app, find a text, tap a list row or a popup item. */
public final class TestScreen {
    private TestScreen() {
    }

    /** Runs the main looper while the app's background threads answer. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The text view under v that shows text, or null. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views under view, added to out. */
    public static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** Taps the item that shows text in the latest popup window. */
    public static void clickPopup(String text) throws InterruptedException {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(popup.getContentView(), text);
        assertNotNull(text, item);
        if (popup.getContentView() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) popup.getContentView();
            list.performItemClick(item, list.getPositionForView(item), 0);
        } else {
            item.performClick();
        }
        idle();
    }

    /** The row of the list that shows title. */
    public static View row(AdapterView<?> list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not in the list");
    }

    public static void click(AdapterView<?> list, String title) throws InterruptedException {
        int pos = list.getPositionForView(row(list, title));
        list.performItemClick(row(list, title), pos, pos);
        idle();
    }

    /** Long-presses the row that shows title and picks item in its menu. */
    public static void menu(AdapterView<?> list, String title, String item) throws InterruptedException {
        int pos = list.getPositionForView(row(list, title));
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, title), pos, pos);
        idle();
        clickPopup(item);
    }
}
