/*
 * Keeps the page holder's position in step with the pager, and LinkingWizardTick and
 * WizardNextClickListener both read that position. Selecting page 1 sets the button to Close and
 * starts a scan. Any other page sets the button to Next.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.ralnenor.models.BluetoothReader;

public final class WizardPageChangeListener implements ViewPager.OnPageChangeListener {
    final BluetoothReader    reader;
    final ReaderPagerAdapter wizardState;
    final Button             nextButton;

    public WizardPageChangeListener(BluetoothReader reader, ReaderPagerAdapter wizardState, Button nextButton) {
        this.reader = reader;
        this.wizardState = wizardState;
        this.nextButton = nextButton;
    }

    /**
     * Scroll progress and scroll state changes are ignored, and only page selection matters here.
     */
    @Override
    public final void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public final void onPageSelected(int i) {
        // i is the current page
        wizardState.position = i;

        // Make next button say Close on last
        if (i == 1) {
            // Page 1 counts as the last page, and each time it is selected startScan is called
            // again.
            nextButton.setText("Close");

            // Make sure scanning
            BluetoothReader.startScan(reader);
        }

        else
            nextButton.setText("Next");
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }
}
