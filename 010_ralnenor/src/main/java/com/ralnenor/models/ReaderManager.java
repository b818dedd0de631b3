/*
 * Drives a card reader for Charge. The constructor connects a ReaderConfigLoader, copies the
 * bundled XML config into private storage and hands its path to a background ConfigLoadTask.
 * Reader callbacks arrive through the ReaderListener methods and become numbered messages for a
 * main-looper handler, with parsed card details attached to the card-data message. The suspended
 * flag, set and cleared by the suspend and resume callbacks, decides whether startSwipe posts its
 * message.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.reader.config.ReaderConfigLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import swipe.lib.base.ReaderListener;

public class ReaderManager implements ReaderListener {

    ReaderConfigLoader reader = null;
    private Context context;
    ValvoNixDeviceHandler deviceHandler;
    private boolean suspended;
    /**
     * Static, so the last serial read by any instance is what Charge.getSerialNumber returns.
     */
    public static String serialNumber = "";
    private Handler handler;


    public ReaderManager(Context context, ValvoNixDeviceHandler deviceHandler) {
        super();

        suspended = false;
        this.context = context;
        this.deviceHandler = deviceHandler;

        // Messages are dispatched on the main thread whichever thread the reader callbacks run on.
        handler = new ManagerHandler(this, Looper.getMainLooper());

        if (reader != null)
        {
            reader.disconnect();
            reader.reset();
            reader = null;
        }

        reader = new ReaderConfigLoader(this,context);
        reader.setLogging(true);
        reader.connect();
        // A null path, from a failed copy, is still passed on to the task.
        String configFilePath = installConfigFile();

        new ConfigLoadTask(this,configFilePath).execute();
    }

    public final void startSwipe() {
        if (!suspended) {
            // Message 2 is the same one onResumed posts; the readiness check below runs even while
            // suspended, and its result is not used.
            handler.sendMessage(handler.obtainMessage(2));
        }
        reader.isReady();
    }

    public final void release() {
        if (reader != null) {
            reader.reset();
            reader.disconnect();
        }
    }

    @Override
    public final void onCardData(byte status, byte trackLength[]) {
        String trackData = null;
        CardDetailsData cardData;
        // Keeps only bit 2 of status, so encType is 0 or 4, and both branches decode the bytes the
        // same way.
        byte encType = (byte) (status & 4);

        if (encType == 0)
            trackData = new String(trackLength);
        else if (encType == 4)
            trackData = new String(trackLength);

        byte[] deviceResponse = new byte[trackLength.length];

        System.arraycopy(trackLength, 0, deviceResponse, 0, trackLength.length);

        String token[] = trackData.split("\\^");
        CardDetailsData iheartdata = null;

        // Needs at least three '^'-separated fields, with four or more characters in the first and
        // third; otherwise message 5 is posted with no card data.
        if (token.length < 3 || token[0].length() < 4 || token[2].length() < 4) {
            cardData = iheartdata;
        } else {
            String trackNumber = "**** **** ****" + token[0].substring(token[0].length() - 4, token[0].length());

            String expiryToken[] = token[1].split("/");
            // Puts the '/'-separated parts of token[1] in reverse order, each followed by a space:
            // A/B becomes "B A ".
            StringBuilder expiryDate = new StringBuilder(expiryToken.length);
            for (int i = expiryToken.length - 1; i >= 0; i--) {
                expiryDate.append(expiryToken[i]).append(" ");
            }

            // The first four characters of token[2] split as month then year: 1225 gives month 12
            // and year 25.
            String date = token[2].substring(0, 4);
            String year = date.substring(2, 4);
            String month = date.substring(0, 2);

            cardData = new CardDetailsData(expiryDate.toString(), trackNumber, "", year, month);
            // The full raw bytes travel with the details, which Charge.create sends in place of
            // typed fields.
            cardData.setSwipeData(deviceResponse);
        }

        if (cardData == null) {
            handler.sendMessage(handler.obtainMessage(5));
            return;
        }

        handler.sendMessage(handler.obtainMessage(4, cardData));
    }

    @Override
    public final void onSuspended() {
        suspended = true;
        handler.sendMessage(handler.obtainMessage(1));
    }

    @Override
    public final void onResumed() {
        handler.sendMessage(handler.obtainMessage(2));
        suspended = false;
    }

    @Override
    public final void onTimeout() {
        handler.sendMessage(handler.obtainMessage(6));
    }

    @Override
    public final void onDataError() {
        handler.sendMessage(handler.obtainMessage(0));
    }

    @Override
    public final void onFailed() {
        handler.sendMessage(handler.obtainMessage(3));
    }

    @Override
    public final boolean isStatusSupported(int status) {
        boolean supported = false;

        switch (status) {
            case 0:
                supported = true;
                break;

            case 1:
                supported = true;
                break;

            case 2:
                supported = true;
                break;

            case 4:
                supported = true;
                break;
        }

        return supported;

    }

    @Override
    public final void onSwipeStatus(int swipeStatus) {
        if (swipeStatus == 2)
            handler.sendMessage(handler.obtainMessage(7));
    }

    @Override
    public final void onInfoReceived(int infoType, byte[] info) {
        if (infoType == 7) {
            // A frame counts as a serial only when it starts with 6, 2 and has 3 just before its
            // last byte; the two leading and two trailing bytes are dropped, so a 10-byte frame
            // yields bytes 2 to 7.
            if (6 == info[0] && 2 == info[1] && 3 == info[info.length - 2]) {
                byte[] serialNumberBytes = new byte[info.length - 4];
                System.arraycopy(info, 2, serialNumberBytes, 0, info.length - 4);
                serialNumber = new String(serialNumberBytes);
            }
        }
    }

    /**
     * Copies the bundled valvonix.xml resource into the app's private files directory, replacing
     * any earlier copy, and returns its full path, or null if any step throws.
     */
    private String installConfigFile() {
        String resultPath = null;

        try {
            InputStream in = ReaderManager.class.getClassLoader().getResourceAsStream("com/ralnenor/valvonix.xml");
            // Read until the end of the stream, as one read() may return only part of it.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = in.read(chunk)) != -1) {
                bytes.write(chunk, 0, count);
            }
            byte[] buffer = bytes.toByteArray();
            in.close();

            String configFileName = "valvonix.xml";
            context.deleteFile(configFileName);

            FileOutputStream fos = context.openFileOutput(configFileName, Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();

            File filesDir = context.getFilesDir();
            resultPath = filesDir.getParent() + File.separator + filesDir.getName() + File.separator + configFileName;
        } catch (Exception pce) {
            pce.printStackTrace();
            resultPath = null;
        }

        return resultPath;
    }


}
