package com.ralnenor.models;

import android.os.AsyncTask;

import com.ralnenor.util.Logger;

/**
 * Loads the XML config in the background, then calls d() on the device back on the main thread.
 */
class ConfigLoadTask extends AsyncTask<IDTech.MSR.uniMag.b, Integer, Long> {
    final ShuttleReaderController owner;
    final String configPath;

    ConfigLoadTask(ShuttleReaderController shuttleReaderController, String cfgPath) {
        super();
        this.owner = shuttleReaderController;
        this.configPath = cfgPath;
    }

    protected Long loadConfigInBackground(IDTech.MSR.uniMag.b... msrDevice) {
        Logger.log("Loading config in background");
        IDTech.MSR.uniMag.b mr = msrDevice[0];
        mr.a(configPath);
        mr.b(true);

        return null;
    }

    protected void onConfigLoaded(Long result) {
        // Uses owner.msrDevice, the current field value, which may not be the device the task was
        // started with.
        owner.msrDevice.d();
        super.onPostExecute(result);
    }

    @Override
    protected void onPostExecute(Long result) {
        onConfigLoaded(result);
    }

    @Override
    protected Long doInBackground(IDTech.MSR.uniMag.b... params) {
        return loadConfigInBackground(params);
    }
}
