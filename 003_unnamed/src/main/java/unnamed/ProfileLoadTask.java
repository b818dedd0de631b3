/*
 * Loads the owner's profile into a ConfigLoader on a background thread, then calls
 * ConfigManager.access$100 on the owner.
 */
package unnamed;

import android.os.AsyncTask;

final class ProfileLoadTask extends AsyncTask<ConfigLoader, Void, Long> {
    final ConfigManager owner;

    ProfileLoadTask(ConfigManager paramConfigManager) {
        this.owner = paramConfigManager;
    }

    private Long loadProfile(ConfigLoader... paramVarArgs) {
        // With no loader the task ends at once with a null result.
        if (paramVarArgs[0] == null) {
            return null;
        }

        try {
            ValvoNixLogger.log("Loading profile in background");
            paramVarArgs[0].load(this.owner.profile);
            ConfigManager.access$100(this.owner);
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final Long doInBackground(ConfigLoader... paramArrayOfConfigLoader) {
        return loadProfile(paramArrayOfConfigLoader);
    }
}
