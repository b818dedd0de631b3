/*
 * Background task that hands the owning callback's stored profile to a reader object and, if that
 * call does not throw, marks the owner to use shuttle compatibility.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

import com.ralnenor.util.Logger;

class ProfileLoadTask extends AsyncTask {
    ProfileLoadTask(ShuttleReaderCallback shuttleReaderCallback) {
        this.owner = shuttleReaderCallback;
    }

    final ShuttleReaderCallback owner;

    protected Long loadProfileInBackground(IDTech.MSR.uniMag.b... paramsArr) {
        if (paramsArr[0] == null) {
            return null;
        }
        try {
            Logger.log("Loading profile in background");
            paramsArr[0].a(this.owner.profile);
            // Reached only when the profile call returns normally; any exception is swallowed and
            // the flag keeps its old value. The task always returns null.
            this.owner.useShuttleCompat = true;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return loadProfileInBackground((IDTech.MSR.uniMag.b[]) objArr);
    }
}
