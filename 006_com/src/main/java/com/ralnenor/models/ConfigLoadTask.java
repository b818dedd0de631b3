package com.ralnenor.models;

import android.os.AsyncTask;

import com.ralnenor.util.Logger;

import IDTech.MSR.uniMag.b;

/**
 * Task that loads the reader config file on a separate thread
 */
class ConfigLoadTask extends AsyncTask<b, Void, Long>
{

    final ShuttleReaderCallback owner;
    final String configText;

    ConfigLoadTask(ShuttleReaderCallback owner, String configText) {

        this.owner = owner;
        this.configText = configText;
    }

    // Sets the config for the reader on a background thread
    @Override
    protected Long doInBackground(b... params) {

        Logger.log("Loading config in background");
        // Only the first argument is used, so execute must be given the reader as its first
        // argument.
        b reader = params[0];
        reader.a(configText);
        reader.b(true);

        return null;
    }

    // Continues with the reader once the config has loaded
    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(Long result) {

        // Runs on the UI thread after doInBackground has applied the config and called b(true) on
        // the reader.
        owner.uniMagReader.d();
        super.onPostExecute(result);
    }
}
