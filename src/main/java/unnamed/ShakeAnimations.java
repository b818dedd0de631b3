/*
 * Builds a shake animation for a TextView but does not start it. The text turns red at once,
 * translationX swings toward -16 px in two sine cycles over 400 ms, and the old colour returns at
 * the end only when colorTheText is true.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

public final
class ShakeAnimations {
public static ObjectAnimator shake( final TextView view, final boolean colorTheText ) {
		int currentTextColor = view.getCurrentTextColor();
		view.setTextColor(Color.RED);
		ObjectAnimator shakeAnimator = ObjectAnimator.ofFloat(view,
				"translationX", -16f);
		shakeAnimator.setDuration(400);
		shakeAnimator.setInterpolator(new CycleInterpolator(2));
		shakeAnimator.addListener(new ColorRestoreListener( colorTheText, view, currentTextColor ) );
		return shakeAnimator;
	}

}
