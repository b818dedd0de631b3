package com.ralnenor.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.ralnenor.interfaces.CardFormCallbacks;
import com.ralnenor.util.ViewUtil;

import unnamed.CardNumberUtils;

/**
 * EditText for the card number. It inserts grouping spaces based on maxLength.
 */
public class CardNumEditText extends EditText {

    /**
     * A value of 19 means 16 digits plus 3 spaces, and 17 means the Amex layout of 15 digits plus
     * 2 spaces. Any other value skips formatting.
     */
    private int maxLength = 19;
    CardFormCallbacks viewHandler;
    private final static String TAG = CardNumEditText.class.getSimpleName();
    TextWatcher textWatcher = new CardNumWatcher(this);

    public CardNumEditText(Context context) {
        super(context);
        addTextChangedListener(textWatcher);
    }

    public CardNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(textWatcher);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // This throws NullPointerException if setCallback was never called before the view
            // gains focus.
            viewHandler.onFieldsReset(false);
        }
    }

    /**
     * Assign callback
     * @param callback
     */
    public final void setCallback(CardFormCallbacks callback) {
        this.viewHandler = callback;
    }

    public static CardFormCallbacks getCallback(CardNumEditText input) {
        return input.viewHandler;
    }

    public final int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Set max length of text
     * @param maxLength maxLength
     */
    public final void setMaxCardLength(int maxLength) {
        this.maxLength = maxLength;
        // Replaces all existing input filters with a single length cap.
        this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }

    /**
     * Return max length
     * @param input editing CardNumEditText
     * @return maxLength
     */
    public static int maxLengthOf(CardNumEditText input) {
        return input.maxLength;
    }

    /**
     * Format a digit as an amex cc number
     * @param original original digits inputted
     * @return amex formatted String
     */
    private static String formatAmex(String original) {

        int inputLength = original.length();
        StringBuilder builder = new StringBuilder();

        for (int pos = 1; pos <= inputLength; pos++) {

            builder.append(original.charAt(pos - 1));

            // Produces a 4-6-5 grouping. For example, "378282246310005" becomes "3782 822463
            // 10005". No trailing space is added after the last digit.
            if ((pos == 4 || pos == 10) && pos != inputLength) {
                builder.append(" ");
            }

        }

        return builder.toString();

    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new CardNumInputConnection(this, super.onCreateInputConnection(outAttrs), true);
    }

    /**
     * Modify input CardNumEditText and its text
     * @param input CardNumEditText
     * @param s arbitrary text that is editable
     * @return Whether the text had been formatted before this call
     */
    public static boolean formatDigits(CardNumEditText input, Editable s) {

        String editableString = s.toString();
        String inputString = null;
        String formattedString = null;

        String digits = CardNumberUtils.stripNonDigits(editableString);

        //Format Digits
        if (input.maxLength == 19) {
            inputString = digits;
            int inputLength = inputString.length();
            StringBuilder builder = new StringBuilder();

            for (int pos = 1; pos <= inputLength; pos++) {

                builder.append(inputString.charAt(pos - 1));

                // Adds a space after every 4th digit up to 16, never as the final character. For
                // example, "41111111" becomes "4111 1111".
                if (pos % 4 == 0 && pos < 16 && (pos != inputLength)) {
                    builder.append(" ");
                }

            }
            formattedString = builder.toString();

        } else if (input.maxLength == 17) {
            // For a maxLength other than 19 or 17, formattedString stays null and no formatting is
            // applied.
            formattedString = CardNumEditText.formatAmex(digits);
        }

        //Replace CardNumEditText's text from formatting
        if (formattedString != null) {
            ViewUtil.replaceText(s, formattedString);
        }

        //Whether the text had been previously formatted (checked on the text before replacement)
        String crudeInput = editableString;
        boolean previouslyFormatted;
        // Returns true when the old text was exactly one character longer than the reformatted
        // text and its second-to-last character was a space. For example, "4111 1" becomes
        // "41111".
        if (formattedString != null && (formattedString.length() + 1 == crudeInput.length()) && (crudeInput.length() > 2) &&
                (crudeInput.substring(crudeInput.length() - 2, crudeInput.length() - 1).equals(" "))) {
            //The text was previously formatted;
            previouslyFormatted = true;
        } else {
            previouslyFormatted = false;
        }

        return previouslyFormatted;
    }

}
