/*
 * After a single-view swipe-dismiss animation ends, reports the touch listener's view and token to
 * its callbacks, then resets that view's alpha, horizontal offset and height. The callback runs
 * before the reset, so it sees the view still faded, shifted and collapsed.
 */
package fi.lanrovia.hbx.api.client.ui.listener.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissTouchListener;

public class SwipeDismissEndListener extends AnimatorListenerAdapter {
    public final SwipeDismissTouchListener listener;
    public final ViewGroup.LayoutParams params;
    public final int height;

    public SwipeDismissEndListener(SwipeDismissTouchListener listener, ViewGroup.LayoutParams lp, int height) {
        this.listener = listener;
        params = lp;
        this.height = height;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Notify the callback
        listener.callbacks.onDismiss(listener.view, listener.token);
        // Reset view presentation
        listener.view.setAlpha(1f);
        listener.view.setTranslationX(0);
        // Restore the original height
        params.height = height;
        // Writes back the height captured at construction. For example, a view animated from 120
        // down to 0 returns to 120.
        listener.view.setLayoutParams(params);
    }
}
