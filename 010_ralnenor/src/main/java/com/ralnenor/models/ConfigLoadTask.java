/*
 * Runs the reader's identifier setup and support check on a background thread, using the config
 * path ReaderManager installed, so neither blocks the caller.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

final class ConfigLoadTask extends AsyncTask<Integer, Integer, Void>
{
	private String configPath;
	private ReaderManager manager;
	
	ConfigLoadTask ( ReaderManager manager, String configPath )
	{
		this.manager = manager;
		this.configPath = configPath;
	}
	
	@Override
    protected Void doInBackground( Integer... params )
	{
        manager.reader.setIdentifier ( configPath );
        manager.reader.isSupported( true );
        return null;
    }

}
