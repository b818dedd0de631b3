/*
 * EditText that consumes every touch event itself and turns each ACTION_UP into performClick, so
 * taps reach the InterceptClickListener. super.onTouchEvent is never called, so the default touch
 * handling of the text field does not run.
 */
package com.ralnenor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import unnamed.InterceptClickListener;

public class InterceptEditText extends EditText {

    private final static String TAG = InterceptEditText.class.getSimpleName();

    public InterceptEditText(Context context) {
        super(context);
        setupClickListener();
    }

    public InterceptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    private void setupClickListener() {

        // In the layout editor preview no click listener is attached.
        if (isInEditMode())
            return;

        setOnClickListener(new InterceptClickListener(this));

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                // There is no break here, but control simply leaves the switch and still returns
                // true.
                performClick();
        }

        return true;
    }

}
