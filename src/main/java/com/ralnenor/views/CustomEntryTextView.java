/*
 * An EditText that hides its contents: getText returns an empty editable unless a flag is raised,
 * and text selection opens no cut/copy/paste menu. The flag follows real focus through a focus
 * listener, and same-package code such as CustomView can raise it through setHasFocus to read the
 * text and then lower it again.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class CustomEntryTextView extends EditText {

    private boolean hasFocus = false;

    public CustomEntryTextView(Context context) {
        super(context);
        initCustomEntryTextView();
    }

    public CustomEntryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCustomEntryTextView();
    }

    public CustomEntryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCustomEntryTextView();
    }


    /******* Public Methods ***********************************************************************/

    public Editable getText() {
        // When the flag is down, a new empty builder is returned, so callers get "" rather than
        // null, and edits to that builder never reach the view.
        if (hasFocus) {
            return super.getText();
        } else {
            return new SpannableStringBuilder("");
        }
    }

    /******* Protected Methods ********************************************************************/
    protected void setHasFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    /******* Private/Helper Methods ***************************************************************/

    private void initCustomEntryTextView() {

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each focus change overwrites the flag, so a value set through setHasFocus lasts
                // only until the next focus event.
                CustomEntryTextView.this.hasFocus = hasFocus;
            }
        });

        this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                // Returning false cancels the selection action mode before it starts, so no menu
                // appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {

            }
        });

    }
}
