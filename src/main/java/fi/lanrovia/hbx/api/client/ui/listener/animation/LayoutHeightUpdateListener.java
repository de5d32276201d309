/*
 * Applies each frame of an integer height animation to one item view, writing the animated value
 * into the held layout params and setting them back on the view so the new height is laid out.
 */
package fi.lanrovia.hbx.api.client.ui.listener.animation;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener;

public class LayoutHeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ViewGroup.LayoutParams params;
    public final View view;

    public LayoutHeightUpdateListener(SwipeDismissRecyclerViewTouchListener listener, ViewGroup.LayoutParams layoutParams, View itemView) {
        params = layoutParams;
        view = itemView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Integer values, as ValueAnimator.ofInt does; a float animator
        // would make this cast throw ClassCastException.
        params.height = (Integer) valueAnimator.getAnimatedValue();
        view.setLayoutParams(params);
    }
}
