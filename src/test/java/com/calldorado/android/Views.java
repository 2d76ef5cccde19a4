package com.calldorado.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Finds views of screens that are built in code. */
public final class Views {

    private Views() {
    }

    /** The first view of the given type under root (root included), or null. */
    public static <T extends View> T ofType(View root, Class<T> type) {
        return find(root, type, null);
    }

    /** The first TextView whose text contains the given text, or null. */
    public static TextView withText(View root, String text) {
        return find(root, TextView.class, text);
    }

    /** The first EditText under root, or null. */
    public static EditText editText(View root) {
        return find(root, EditText.class, null);
    }

    /**
     * Depth-first in child index order, with root tested before its children, so "first" means
     * first in that walk.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A non-null text is only passed together with TextView as the type, so the cast holds
        // once isInstance passed.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().contains(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view or the nearest ancestor that takes clicks. */
    public static void click(View view) {
        // Climbs the parents until one has a listener, so a click on a label reaches the row or
        // button that holds it.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
