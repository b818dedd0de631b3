/*
 * Stand-in (stubs/): finds and loads the reader configuration file for UniMagManager (007); the
 * class is missing from every folder. A file without an entry for this phone is reported to the
 * app through onReceiveMsgFailureInfo.
 */
package com.zallatia.unimagsdk.config;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class UniMagConfigHelper {
    private final uniMagReaderMsg msg;
    private final Context context;
    private String pathFileName = null;
    private StructConfigParameters config = null;
    private String loadedXmlVersion = null;

    public UniMagConfigHelper(uniMagReaderMsg msg, Context context, int sdkMajor, int sdkMinor) {
        this.msg = msg;
        this.context = context;
    }

    public String getManufacture() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public void setPathFileName(String pathFileName) {
        this.pathFileName = pathFileName;
    }

    /**
     * Loads the file set by setPathFileName; with searchOtherPlaces a file of that name in the
     * app's files folder is tried as well.
     */
    public boolean loadingXMLFile(boolean searchOtherPlaces) {
        if (pathFileName == null)
            return false;
        UmXmlParser.UMXmlParseResult result = UmXmlParser.parseFile(pathFileName, getManufacture(), getModel(), false);
        if (!result.fileExists && searchOtherPlaces)
            result = UmXmlParser.parseFile(new File(context.getFilesDir(), new File(pathFileName).getName()).getPath(), getManufacture(), getModel(), false);
        if (!result.fileExists)
            return false;
        if (result.config == null) {
            msg.onReceiveMsgFailureInfo(0, "No settings for " + getManufacture() + " " + getModel() + " in " + pathFileName);
            return false;
        }
        config = result.config;
        loadedXmlVersion = result.version;
        return true;
    }

    public StructConfigParameters getConfigParams() {
        return config;
    }

    public String getLoadedXmlVersion() {
        return loadedXmlVersion;
    }
}
