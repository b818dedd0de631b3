/*
 * Stand-in (stubs/): the storage helpers of the audio-jack reader library (no registry serves
 * them), as UniMagManager (007) calls them for its log files.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Common {
    public static boolean isStorageExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDRootFilePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** The app's external files folder when storage is there, else its private files folder. */
    public static File getDir_externalOrSandbox(Context context) {
        File dir = isStorageExist() ? context.getExternalFilesDir(null) : null;
        return dir != null ? dir : context.getFilesDir();
    }
}
