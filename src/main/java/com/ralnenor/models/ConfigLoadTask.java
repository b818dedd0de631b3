/*
 * Loads the UniMag config off the main thread and then starts the device connect. doInBackground
 * delegates to loadConfigInBackground, and onPostExecute delegates to onConfigLoaded, which calls
 * task_start_connect on the owner's msrDevice.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

import com.ralnenor.util.Logger;
import com.zallatia.unimagsdk.UniMagManager;

/**
 * Loads the XML config in the background, then starts the connect on the device back on the main
 * thread.
 */
class ConfigLoadTask extends AsyncTask<UniMagManager, Integer, Long> {
    final ShuttleReaderController owner;
    /**
     * May be null when the bundled config copy was missing; it is passed unchanged to
     * config_setPath.
     */
    final String configPath;

    ConfigLoadTask(ShuttleReaderController shuttleReaderController, String cfgPath) {
        super();
        this.owner = shuttleReaderController;
        this.configPath = cfgPath;
    }

    /**
     * Only the first manager passed to execute is used, and the result is always null, so
     * onPostExecute receives null.
     */
    protected Long loadConfigInBackground(UniMagManager... msrDevice) {
        Logger.log("Loading config in background");
        UniMagManager mr = msrDevice[0];
        mr.config_setPath(configPath);
        mr.config_load(true);

        return null;
    }

    protected void onConfigLoaded(Long result) {
        // The connect starts only after the config load has returned, and it relies on the owner's
        // msrDevice still being set.
        owner.msrDevice.task_start_connect();
        super.onPostExecute(result);
    }

    @Override
    protected void onPostExecute(Long result) {
        onConfigLoaded(result);
    }

    @Override
    protected Long doInBackground(UniMagManager... params) {
        return loadConfigInBackground(params);
    }
}
