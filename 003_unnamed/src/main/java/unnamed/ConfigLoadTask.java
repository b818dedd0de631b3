/*
 * Runs a config load off the UI thread. doInBackground loads the named config into the first
 * supplied ConfigLoader and then applies it. onPostExecute, back on the UI thread, tells the
 * owning ConfigManager's callback that the load is complete.
 */
package unnamed;

import android.os.AsyncTask;

final
class ConfigLoadTask
  extends AsyncTask<ConfigLoader, Void, Long>
{
  final ConfigManager owner;
  final String configName;

  ConfigLoadTask(ConfigManager owner, String configName)
  {
    this.owner = owner;
    this.configName = configName;
  }

  private Long load(ConfigLoader[] paramArrayOfConfigLoader)
  {
    ValvoNixLogger.log("Loading config in background");
    ConfigLoader loader = paramArrayOfConfigLoader[0];
    loader.load(this.configName);
    loader.apply();
    return null;
  }

  @Override
  protected final void onPostExecute(Long redo)
  {
	  this.owner.callback.onComplete();
    super.onPostExecute( redo );
    return;
  }

  @Override
  protected final Long doInBackground(ConfigLoader... paramArrayOfConfigLoader) {
    return load(paramArrayOfConfigLoader);
  }
}
