/*
 * Yes button of PromptState's back-key prompt. It clears the shared dialogShowing flag, then calls
 * closeBluetoothPrompt on the reader.
 */
package unnamed;

import android.content.DialogInterface;

final class WizardKeyCloseListener implements DialogInterface.OnClickListener {
    final PromptState parent;

    WizardKeyCloseListener(PromptState parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // IT'S GONE
        parent.dialogShowing.set(false);
        parent.reader.closeBluetoothPrompt();
    }
}
