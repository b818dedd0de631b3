package com.ralnenor.models;

import android.os.AsyncTask;

import com.ralnenor.util.Logger;
import com.zallatia.unimagsdk.UniMagManager;

/**
 * Applies the current profile to the device and connects with it ("trying to connect") off the
 * main thread, and marks the shuttle as legacy only when applying the profile did not throw.
 */
class ProfileLoadTask extends AsyncTask<UniMagManager, Integer, Long> {
    final ShuttleReaderController owner;


    ProfileLoadTask(ShuttleReaderController shuttleReaderController) {
        super();
        this.owner = shuttleReaderController;
    }

    protected Long loadProfileInBackground(UniMagManager... msrDevice) {
        if (msrDevice[0] == null)
            return null;
        try {
            Logger.log("Loading profile in background");
            // The owner's profile may still be null at this point.
            msrDevice[0].setCfg_config(owner.profile);
            msrDevice[0].task_start_connect();
            owner.legacyShuttle = true;
        } catch (Exception e) {
            // profile load failures are ignored
        }
        return null;
    }

    @Override
    protected Long doInBackground(UniMagManager... params) {
        return loadProfileInBackground(params);
    }
}
