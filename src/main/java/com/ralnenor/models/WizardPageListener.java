/*
 * Copies the selected page into WizardState.position, the field WizardBlinkRunnable reads for its
 * page-1 search timer. Selecting page 1 labels the button Close and starts discovery; any other
 * page labels it Next. Scroll callbacks do nothing.
 */
package com.ralnenor.models;

import android.support.v4.view.ViewPager;
import android.widget.Button;

class WizardPageListener implements ViewPager.OnPageChangeListener
{

    final BluetoothReader reader;
    final WizardState state;
    final Button button;

    WizardPageListener(BluetoothReader reader, WizardState state, Button button) {

        this.reader = reader;
        this.state = state;
        this.button = button;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        state.position = position;

        if (position == 1) {

            button.setText("Close");
            reader.startDiscovery();

        } else {

            button.setText("Next");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
