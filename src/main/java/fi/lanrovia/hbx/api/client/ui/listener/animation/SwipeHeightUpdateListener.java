/*
 * Per-frame update for the single-view swipe-dismiss height animation. Each frame writes the
 * animated int into the held layout params and reapplies them to the view the touch listener holds
 * at that moment.
 */
package fi.lanrovia.hbx.api.client.ui.listener.animation;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissTouchListener;

public class SwipeHeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SwipeDismissTouchListener listener;
    public final ViewGroup.LayoutParams params;

    public SwipeHeightUpdateListener(SwipeDismissTouchListener listener, ViewGroup.LayoutParams lp) {
        this.listener = listener;
        params = lp;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Needs an int-valued animator. Any other value type fails this cast.
        params.height = (Integer) valueAnimator.getAnimatedValue();
        listener.view.setLayoutParams(params);
    }
}
