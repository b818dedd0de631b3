/*
 * Formats and checks the expiration text as month, slash, two-digit year while it is typed.
 * beforeTextChanged records the old length and onTextChanged sets isAdding on the field.
 * afterTextChanged then either reports a reset when the text shrank or rebuilds the text from the
 * corrected month and year. Corrections compare digits against the current calendar month and
 * year, and a complete month and year calls onCardBackShown. The watcher removes itself around
 * each rewrite so its own setText calls do not re-enter it.
 */
package com.ralnenor.views;

import android.text.Editable;
import android.text.TextWatcher;

import com.ralnenor.util.Logger;
import com.ralnenor.util.ResourceIds;
import com.ralnenor.util.StringUtils;

import java.util.Calendar;

/**
 * Watcher/Formatter for ExpirationEditText type EditText.
 */
class ExpirationWatcher implements TextWatcher {
    final ExpirationEditText expirationField;

    ExpirationWatcher(ExpirationEditText expirationField) {
        this.expirationField = expirationField;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        expirationField.removeTextChangedListener(this);
        // Text shorter than before the edit means a deletion, so onReset(false) is sent instead of
        // formatting.
        if (editable.length() < expirationField.previousLength) {
            expirationField.cardEntryListener.onReset(false);
        } else {
            formatEntry(editable);
        }
        expirationField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Recorded before every edit so the later callbacks can tell growth from shrinkage.
        expirationField.previousLength = expirationField.length();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // True only when the edit grew the text; the month and year corrections act only on
        // additions.
        expirationField.isAdding = (expirationField.length() - expirationField.previousLength) > 0;
    }

    public void formatEntry(Editable editable) {
        Logger.log("Expiration editable: " + editable.toString());
        CharSequence month = correctMonth(expirationField.getMonth());
        CharSequence year = correctYear(expirationField.getYearAbv());
        Logger.log("Expiration month: " + month + " year: " + year);

        // A one- or two-digit month with a two-digit year counts as complete; the text is left as
        // is and the listener is told.
        if (isValidMonthYear(month, year)) {
            expirationField.cardEntryListener.onCardBackShown();
        } else if (month.length() == 2 || !StringUtils.isEmpty(year)) {
            ResourceIds.setText(editable, month + "/" + year);
        } else {
            ResourceIds.setText(editable, month);
        }

        if (month.length() == 2) {
            // After a two-digit month the cursor moves to the end, so the next digit lands after
            // the slash.
            expirationField.setSelection(editable.length());
        }
    }

    private boolean isValidMonthYear(CharSequence month, CharSequence abvYear) {
        // Only lengths are checked here; digit ranges are handled by correctMonth and correctYear.
        return (month.length() == 1 || month.length() == 2) && abvYear.length() == 2;
    }

    private CharSequence correctMonth(String month) {
        if (StringUtils.isEmpty(month)) return "";
        // Reads the first character of the whole text, not of month; a non-digit there makes
        // parseInt throw NumberFormatException.
        int firstDigit = Integer.parseInt(expirationField.getText().subSequence(0, 1).toString());
        // month is single digit, entering the first character.
        if (expirationField.isAdding && month.length() == 1) {
            // a first digit above 1 cannot start a valid month
            if (firstDigit > 1) {
                // Example: typing "4" first gives firstDigit 4, and the formatValue("") result
                // replaces the month.
                return expirationField.formatValue("");
            }
        // two characters entered, reject an invalid month
        } else if (expirationField.isAdding && expirationField.length() == 2) {
            int secondDigit = Integer.parseInt(expirationField.getText().subSequence(1, 2).toString());
            // Months 13 to 19 and "00" are passed to formatValue, whose result is returned
            // instead.
            if (firstDigit == 1 && secondDigit > 2) {
                return expirationField.formatValue(month);
            } else if (firstDigit == 0 && secondDigit == 0){
                return expirationField.formatValue(month);
            }
        }
        return month;
    }

    private CharSequence correctYear(String year) {
        // year is single digit, entering the first character.
        if (expirationField.isAdding && year.length() == 1) {
            // Takes the decade digit (index 2) of the current four-digit year; a first year digit
            // below it is rejected.
            int tens = Integer.parseInt(Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR)).toString().substring(2, 3));
            int firstDigit = Integer.parseInt(year.substring(0, 1));
            if (firstDigit < tens) {
                return expirationField.formatValue("");
            }
        // two digit year entered, reject a date in the past
        } else if (expirationField.isAdding && year.length() == 2) {
            // Calendar.MONTH counts from zero, hence the +1 to match typed months.
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            int currentYear = Calendar.getInstance().get(Calendar.YEAR) -
                    2000;
            int checkYear = Integer.parseInt(year);

            if (!StringUtils.isEmpty(expirationField.getMonth())) {
                int checkMonth = Integer.parseInt(expirationField.getMonth());
                // && binds tighter than ||, so an earlier year is rejected outright, while an
                // earlier month is rejected only in the current year.
                if (checkYear < currentYear || checkMonth < currentMonth &&
                        checkYear == currentYear) {
                    return expirationField.formatValue(year);
                }
            } else if (checkYear < currentYear) {
                // With no month typed yet, only the year is compared.
                return expirationField.formatValue(year);
            }
        }
        return year;
    }

}
