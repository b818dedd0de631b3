/*
 * Hands the same list instance given to the constructor to the static listener's onListReceived.
 */
package com.bbpos.emvswipe;

import java.util.ArrayList;

final class ListRunnable implements Runnable {
    private final ArrayList items;

    ListRunnable(DeviceController controller, ArrayList list) {
        items = list;
    }

    public final void run() {
        DeviceController.listener.onListReceived(items);
    }
}
