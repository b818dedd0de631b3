/*
 * Dialog button listener that clears the shared prompt state's active flag, whichever button was
 * pressed.
 */
package unnamed;

import android.content.DialogInterface;

final
class DialogDismissListener
  implements DialogInterface.OnClickListener
{
  final PromptState state;

  DialogDismissListener(PromptState paramPromptState)
  {
    this.state = paramPromptState;
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.state.active.set(false);
  }
}
