/*
 * Passes the controller's current profile to the handler on a worker thread. The controller is
 * marked shuttle-compatible only if that call returns without throwing; a null handler or a thrown
 * exception leaves the flag as it was.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

/**
 * Helper class to load the auto config handler profile
 */

final class ProfileLoadTask extends AsyncTask<a.a.b.b_2, Void, Long> {

    private AutoConfigController controller;

    ProfileLoadTask(AutoConfigController controller) {
        this.controller = controller;
    }

    private Long loadProfileInBackground(a.a.b.b_2... params) {

        if (params[0] == null) {
            return null;
        }

        try {
            a.a.b.a_2.b("Loading profile in background");
            a.a.b.b_2 handler = params[0];

            handler.a(controller.profile);

            controller.shuttleCompatible = true;

        } catch (Exception ignore) {
        }
        return null;
    }

    @Override
    protected final Long doInBackground(a.a.b.b_2... params) {
        return loadProfileInBackground(params);
    }

}
