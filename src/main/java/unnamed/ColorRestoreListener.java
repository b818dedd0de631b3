package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

/**
 * Restores a TextView's saved text colour when an animation ends, but only if the flag given at
 * construction is true; otherwise the view keeps its current colour.
 */
final
class ColorRestoreListener
  extends AnimatorListenerAdapter {
	
	final boolean cond;
	final TextView view;
	final int originalColor;
	
	ColorRestoreListener( boolean cond, TextView view, int originalColor ) {
		this.cond = cond;
		this.view = view;
		this.originalColor = originalColor;
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {
		if ( this.cond )
			view.setTextColor(originalColor);
	}
}
