/*
 * Part of the host stand-in: Android is the app's host, and here Robolectric plays it. This prints
 * what a screen shows (the activity, its title, the visible texts, the rows of its lists and an
 * open dialog), as a person would read it off the device.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public final class Screen {

    private Screen() {
    }

    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            out.append(" \u2014 ").append(activity.getTitle());
        }
        out.append('\n');
        walk(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            out.append("  [dialog]\n");
            walk(dialog.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    private static void walk(View v, StringBuilder out, String indent) {
        if (v.getVisibility() != View.VISIBLE || isClosedDrawer(v)) {
            return;
        }
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            out.append(indent).append("[list, ").append(count).append(" rows]\n");
            for (int i = 0; i < count; i++) {
                out.append(indent).append("  ").append(i + 1).append(". ").append(row((AdapterView<?>) v, i)).append('\n');
            }
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(indent).append(label(v, text)).append('\n');
            } else if (v instanceof EditText && ((EditText) v).getHint() != null) {
                out.append(indent).append('(').append(((EditText) v).getHint()).append(")\n");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), out, indent);
            }
        }
    }

    /** The texts that a list's row shows. */
    public static String row(AdapterView<?> list, int position) {
        List<String> texts = new ArrayList<>();
        collect(list.getAdapter().getView(position, null, list), texts);
        return String.join(" | ", texts);
    }

    private static boolean isClosedDrawer(View v) {
        if (!(v.getParent() instanceof DrawerLayout)) {
            return false;
        }
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) v.getLayoutParams();
        return params.gravity != Gravity.NO_GRAVITY && !((DrawerLayout) v.getParent()).isDrawerOpen(v);
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(label(v, text));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static String label(View v, CharSequence text) {
        String t = text.toString().trim().replaceAll("\\s+", " ");
        if (v instanceof Checkable) {
            return (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + t;
        }
        return t;
    }
}
