/*
 * Click handler for the wizard's Next or Close button. It asks the page holder to advance, and
 * when that succeeds it moves the pager to the new position. When it can't advance, it shows a
 * non-cancelable Yes/No prompt about closing the wizard and sets the shared dialogShowing flag.
 * WizardCloseCancelListener and WizardCloseConfirmListener handle the buttons and clear that flag,
 * and Yes also calls closeBluetoothPrompt on the reader.
 */
package unnamed;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralnenor.models.BluetoothReader;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WizardNextClickListener implements View.OnClickListener {
    final BluetoothReader    reader;
    final ReaderPagerAdapter wizardState;
    final ViewPager          pager;
    final AtomicBoolean      dialogShowing;

    public WizardNextClickListener(BluetoothReader reader, ReaderPagerAdapter wizardState, ViewPager pager, AtomicBoolean dialogShowing) {
        this.reader = reader;
        this.wizardState = wizardState;
        this.pager = pager;
        this.dialogShowing = dialogShowing;
    }

    @Override
    public final void onClick(View v) {
        // Move to next page, if possible
        if (wizardState.advance())
            pager.setCurrentItem(wizardState.position);

            // If cannot, prompt the user to confirm closing of the wizard
        else {
            // Built on the reader's context, and unlike PromptState it shows the prompt without
            // checking dialogShowing first.
            AlertDialog prompt = new AlertDialog.Builder(BluetoothReader.getContext(reader))
                    .setTitle("Bluetooth Linking Wizard")
                    .setMessage("Linking has not completed. Do you wish to close the wizard?")
                    .setNegativeButton("No", new WizardCloseCancelListener(this))
                    .setPositiveButton("Yes", new WizardCloseConfirmListener(this))
                    .create();
            // Not cancelable, so only the two buttons, which both clear the flag, close it.
            prompt.setCancelable(false);
            prompt.show();

            // Prompt's on screen now!
            dialogShowing.set(true);
        }
    }
}
