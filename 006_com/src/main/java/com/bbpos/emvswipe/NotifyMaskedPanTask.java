/*
 * Extracts the maskedPAN tag from the given tag string and hands it to the listener's onDebug.
 * When disabled, it sends an empty string without parsing.
 */
package com.bbpos.emvswipe;

final class NotifyMaskedPanTask implements Runnable {

    private final String pan;
    private final boolean enabled;

    NotifyMaskedPanTask(DeviceController controller, boolean enabled,
                               String pan) {
        this.enabled = enabled;
        this.pan = pan;
    }

    @Override
    public final void run() {
        if (!enabled) {
            DeviceController.listener.onDebug("");
            return;
        }
        String tagValue = (String) DeviceController.parseTags(pan).get("maskedPAN");
        // A missing tag becomes an empty string, so on this path the listener never receives null.
        if (tagValue == null) {
            tagValue = "";
        }
        // mask filler digits and drop trailing mask characters
        tagValue = tagValue.replaceAll("f", "X").replaceAll("F", "X");
        // For example "1234ffff" becomes "1234XXXX" and then "1234"; an X already at the end of
        // the value is removed too.
        while (tagValue.endsWith("X")) {
            tagValue = tagValue.substring(0, tagValue.length() - 1);
        }
        DeviceController.listener.onDebug(tagValue);
    }
}
