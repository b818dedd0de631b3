/*
 * Performs one tick of the wizard animation and search. It swaps which of the two images is
 * visible. Then, only while the wizard is on page 1, it counts ticks in which the device list size
 * stayed the same and restarts the Bluetooth scan after 40 quiet ticks.
 */
package unnamed;

import android.view.View;

import com.ralnenor.models.BluetoothReader;

final class LinkingWizardTick implements Runnable {
    final LinkingWizardBlinkTask task;

    LinkingWizardTick(LinkingWizardBlinkTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Blink image
        if (task.blinkOn) {
            task.imageOn.setVisibility(View.VISIBLE);
            task.imageOff.setVisibility(View.GONE);

            task.blinkOn = false;
        } else {
            task.imageOn.setVisibility(View.GONE);
            task.imageOff.setVisibility(View.VISIBLE);

            task.blinkOn = true;
        }

        // Restart the search when no new devices have been added for 40 ticks
        if (task.wizardState.position == 1) {
            task.tick++;
            // A size change in either direction records the new size and restarts the count.
            if (task.deviceCount == task.devices.size()) {

                // Trace: the fortieth quiet tick triggers the reset below, and tick 41 sets the
                // count back to 0, so on a quiet page a restart comes every 41 ticks.
                if (task.tick > 40) {
                    task.tick = 0;
                    return;
                }
                else if (task.tick == 40) {
                    // Clear list & search
                    SdkLogger.log("Resetting linking wizard");
                    task.searchLayout.setVisibility(View.VISIBLE);
                    task.statusText.setText("Searching for Bluetooth Reader...");
                    BluetoothReader.getDeviceList(task.reader).clear();
                    BluetoothReader.startScan(task.reader);
                }
            } else {
                task.deviceCount = task.devices.size();
                task.tick = 0;
            }
        }
    }
}
