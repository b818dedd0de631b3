/*
 * Gives the config path to the handler and runs its b(true) call on an AsyncTask worker thread,
 * then calls d() on the controller's handler back on the main thread. The Long result is always
 * null.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

/**
 * Helper class to load the auto config handler config
 */

final class ConfigLoadTask extends AsyncTask<a.a.b.b_2, Void, Long> {

    private String configPath;
    private AutoConfigController controller;

    ConfigLoadTask(AutoConfigController controller, String configPath) {
        this.controller = controller;
        this.configPath = configPath;
    }

    @Override
    protected final void onPostExecute(Long result) {
        // Uses the controller's field, not the task parameter, so the controller's handler must
        // still be set when the task finishes.
        controller.autoConfigHandler.d();
        super.onPostExecute(result);
    }

    private Long loadConfigInBackground(a.a.b.b_2... params) {
        a.a.b.b_2 handler = params[0];

        a.a.b.a_2.b("Loading config in background");

        handler.a(configPath);
        handler.b(true);

        return null;
    }

    @Override
    protected final Long doInBackground(a.a.b.b_2... params) {
        return loadConfigInBackground(params);
    }

}
