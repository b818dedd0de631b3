package com.bbpos.emvswipe;

import android.os.Handler;
import android.os.Looper;

/**
 * The EMV swipe controller behind EmvSwipe: the outer class of this package's *Runnable and
 * *Task parts. It holds what they share: the app's listener, and the handler of the main thread on
 * which the parts call it and adjust the volume.
 */
final class DeviceController {
    static EmvSwipeControllerListener listener;

    static final Handler handler = new Handler(Looper.getMainLooper());
}
