/*
 * Page adapter that shows Views in the order they were added and tracks the current page index for
 * a step-by-step flow.
 */
package com.ralnenor.models;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
class WizardState extends PagerAdapter {

    public int position = 0;
    private ArrayList views = new ArrayList();
    final BluetoothReader reader;

    public WizardState(BluetoothReader reader) {
        this.reader = reader;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = (View) views.get(position);
        container.addView(v);
        // The view itself serves as the page key, which is why isViewFromObject compares identity.
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) views.get(position));
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    public int addView(View v) {
        views.add(v);
        // Returns the new count, so the third view added returns 3, one more than its index.
        return views.size();
    }

    // Moves to the next page; true while a page remains at the new position.
    public boolean advance() {
        // position moves forward even past the end: with 3 views, going from 2 to 3 returns false
        // and position stays at 3.
        this.position++;
        int count = getCount();
        if (this.position < count) {
            if (this.position < count) {
                return true;
            }
        }
        return false;
    }
}
