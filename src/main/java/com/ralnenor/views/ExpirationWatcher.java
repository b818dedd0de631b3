package com.ralnenor.views;

import android.text.Editable;
import android.text.TextWatcher;

import com.ralnenor.util.Logger;
import com.ralnenor.util.StringUtils;
import com.ralnenor.util.ViewUtil;

import java.util.Calendar;

/**
 * A {@link TextWatcher} that handles formatting of the expiration field, resetting the
 * form on deletion and flipping the card view to the back once the expiration is complete
 */
class ExpirationWatcher implements TextWatcher {

    final ExpirationEditText editText;

    ExpirationWatcher(ExpirationEditText expirationEditText) {
        editText = expirationEditText;
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Detached while the text is rewritten so formatting does not trigger itself recursively.
        editText.removeTextChangedListener(this);

        // previousLength is stored on the edit text by beforeTextChanged; a shorter text means a
        // deletion and skips formatting.
        if (editable.length() < editText.previousLength){
            editText.viewHandler.onFieldsReset(false);
        } else {
            formatExpiration(editable);
        }

        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        editText.previousLength = editText.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        editText.inserting = editText.length() - editText.previousLength > 0;
    }

    /**
     * Handles the formatting of the expiration text. Flips to the back of the card once the
     * expiration is complete, otherwise sets the text of the {@link ExpirationEditText}
     * to the expiration date format
     * @param editable raw expiration
     */
    public void formatExpiration(Editable editable){


        Logger.log("Expiration editable: " + editable.toString());

        CharSequence month = fixMonthDigit(editText.getMonth());
        CharSequence year = fixYearDigit(editText.getYearAbv());

        Logger.log("Expiration month: " + month + " year: " + year);

        // A one or two digit month with a two digit year counts as complete and flips to the back
        // without rewriting the text.
        if (isValidExpiration(month, year)) {
            editText.viewHandler.flipToBack();
        } else if (month.length() != 2 && StringUtils.isBlank(year.toString())) {
            ViewUtil.replaceText(editable, month);
        } else {
            ViewUtil.replaceText(editable, month + "/" + year);
        }

        // Once the month has two digits the cursor goes to the end, past the slash.
        if (month.length() == 2) {
            editText.setSelection(editable.length());
        }
    }


    /**
     * Check if the parameters currently are valid for flipping to the
     * back of the card
     * @param month month of expiration
     * @param year year of expiration
     * @return true if the month is 1 or 2 characters and the year is 2 characters
     */
    private boolean isValidExpiration(CharSequence month, CharSequence year) {
        return (month.length() == 1 || month.length() == 2) && year.length() == 2 ;
    }

    /**
     * Handle auto formatting for the month field
     * @param expMonth the current month
     * @return the updated month
     */
    private CharSequence fixMonthDigit(String expMonth) {

        if (StringUtils.isBlank(expMonth)) return "";

        // Assumes the text starts with a digit whenever the month is not blank, otherwise parseInt
        // throws.
        int firstNum = Integer.parseInt(editText.getText().subSequence(0,1).toString());

        if (editText.inserting && expMonth.length() == 1){
            // While typing, a first month digit of 2 to 9 cannot start a two digit month, so it is
            // passed through formatDigit with an empty string.
            if (firstNum > 1){
                return editText.formatDigit("");
            }
        } else if (editText.inserting && editText.length() == 2){
            int secondNum = Integer.parseInt(editText.getText().subSequence(1,2).toString());
            // Months 13 to 19 and 00 are invalid and are passed through formatDigit.
            if ((firstNum == 1 && secondNum > 2)
                    || (firstNum == 0 && secondNum == 0)){
                return editText.formatDigit(expMonth);
            }
        }
        return expMonth;
    }

    /**
     * Handle auto formatting for the year field
     * @param expYear the current year
     * @return the updated year
     */
    private CharSequence fixYearDigit(String expYear) {
        if (editText.inserting && expYear.length() == 1) {
            // Takes the decade digit of the current year, for example 2 from 2024; a first year
            // digit below it is passed through formatDigit.
            int currentDecade = Integer.parseInt(Integer.valueOf(Calendar
                    .getInstance().get(Calendar.YEAR)).toString().substring(2, 3));
            int newNum = Integer.parseInt(expYear.substring(0, 1));
            if (newNum < currentDecade) {
                return editText.formatDigit("");
            }
        } else if (editText.inserting && expYear.length() == 2) {
            // Calendar months are zero based, so one is added to compare with the entered month.
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            // Two digit year relative to 2000, for example 24 for 2024.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR) - 2000;

            int newYear = Integer.parseInt(expYear);

            if (!StringUtils.isBlank(editText.getMonth())){
                int newMonth = Integer.parseInt(editText.getMonth());
                // A year in the past, or the current year with an earlier month, is passed through
                // formatDigit.
                if (newYear < currentYear || (newMonth < currentMonth && newYear == currentYear)) {
                    return editText.formatDigit(expYear);
                }
            } else if (newYear < currentYear) {
                return editText.formatDigit(expYear);
            }
        }
        return expYear;
    }
}
