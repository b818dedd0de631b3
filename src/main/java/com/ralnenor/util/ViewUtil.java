package com.ralnenor.util;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.KeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the SDK's views (resources are looked up through {@link ResourceIds}).
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /** Hides the keyboard from the Activity's window, also when the field has just given up the focus. */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Replace the whole text of an editable with its formatted text, past the field's key listener
     * (a number field's digits filter would drop the spaces and slash of the format); its other filters stay
     */
    public static void replaceText(Editable editable, CharSequence text) {
        InputFilter[] filters = editable.getFilters();
        List<InputFilter> kept = new ArrayList<>();
        for (InputFilter filter : filters)
            if (!(filter instanceof KeyListener)) kept.add(filter);
        editable.setFilters(kept.toArray(new InputFilter[0]));
        editable.replace(0, editable.length(), text);
        editable.setFilters(filters);
    }

    /**
     * Settle the card entry once its card number is hidden
     */
    public static void finishFlip(View cardEntry) {
        cardEntry.setTranslationX(0f);
    }

    /**
     * Flip a view about its vertical centre line
     */
    public static void prepareOut(View view) {
        view.setPivotX(view.getWidth() / 2f);
    }

    /**
     * Flip a view about its vertical centre line, starting folded
     */
    public static void prepareIn(View view) {
        prepareOut(view);
        view.setScaleX(0f);
    }
}
