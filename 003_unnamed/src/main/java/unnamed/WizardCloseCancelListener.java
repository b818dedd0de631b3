/*
 * No button of the close prompt shown by WizardNextClickListener. It only clears the shared
 * dialogShowing flag, and the dialog closes itself after the click.
 */
package unnamed;

import android.content.DialogInterface;

final class WizardCloseCancelListener implements DialogInterface.OnClickListener {
    final WizardNextClickListener parent;

    WizardCloseCancelListener(WizardNextClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // IT'S GONE
        parent.dialogShowing.set(false);
    }
}
