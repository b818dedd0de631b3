/*
 * Yes button of the close prompt shown by WizardNextClickListener. It clears the shared
 * dialogShowing flag, then calls closeBluetoothPrompt on the parent's reader.
 */
package unnamed;

import android.content.DialogInterface;

final class WizardCloseConfirmListener implements DialogInterface.OnClickListener {
    final WizardNextClickListener parent;

    WizardCloseConfirmListener(WizardNextClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // IT'S GONE
        parent.dialogShowing.set(false);
        parent.reader.closeBluetoothPrompt();
    }
}
