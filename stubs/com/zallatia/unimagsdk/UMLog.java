/*
 * Stand-in (stubs/): the log of the reader library part that UniMagManager (007) belongs to; the
 * class is missing from every folder. Writes to android.util.Log and, once opened, to a text file.
 */
package com.zallatia.unimagsdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

final class UMLog {
    private static volatile boolean verbose = false;
    private static PrintWriter file = null;

    static void setEnableVerbose(boolean enable) {
        verbose = enable;
    }

    static void i(String tag, String message) {
        if (verbose) Log.i(tag, message);
        write("I", tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
        write("W", tag, message);
    }

    static synchronized void open(File dir, String prefix) {
        close();
        try {
            file = new PrintWriter(new FileWriter(new File(dir, prefix + System.currentTimeMillis() + ".txt")), true);
        } catch (IOException e) {
            Log.w("SDK", "log file not opened: " + e);
        }
    }

    static synchronized void close() {
        if (file != null) file.close();
        file = null;
    }

    /** Deletes the files in dir whose names start with prefix, and returns how many went. */
    static int deleteLogs(File dir, String prefix) {
        int deleted = 0;
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().startsWith(prefix) && f.delete()) deleted++;
        return deleted;
    }

    private static synchronized void write(String level, String tag, String message) {
        if (file != null) file.println(level + "/" + tag + ": " + message);
    }
}
