/*
 * Finishes a batch of swipe dismisses in a RecyclerView once every dismiss animation has ended.
 * Each end lowers the pendingAnimationCount shared on the SwipeDismissRecyclerViewTouchListener,
 * and only the end that brings it to zero does the batch work. That work runs in a fixed order:
 * sort pendingDismisses, report their positions to the callbacks, reset each view, send a cancel
 * touch event, then empty the list.
 */
package fi.lanrovia.hbx.api.client.ui.listener.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener;

import java.util.Collections;

public class DismissAnimationEndListener extends AnimatorListenerAdapter {
    public final SwipeDismissRecyclerViewTouchListener listener;
    public final int height;

    public DismissAnimationEndListener(SwipeDismissRecyclerViewTouchListener listener, int height) {
        this.listener = listener;
        this.height = height;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Each finished animation lowers the shared count once, so earlier endings return without
        // touching the pending list.
        --listener.pendingAnimationCount;
        if (listener.pendingAnimationCount == 0) {

            // No active animations, process all pending dismisses.
            Collections.sort(listener.pendingDismisses);

            int[] dismissPositions = new int[listener.pendingDismisses.size()];
            // Each index maps to itself, so the array keeps the sorted list's order even though
            // the loop runs backwards.
            for (int i = listener.pendingDismisses.size() - 1; i >= 0; i--) {
                dismissPositions[i] = listener.pendingDismisses.get(i).position;
            }
            listener.callbacks.onDismiss(listener.recyclerView, dismissPositions);

            // Reset the down position
            listener.downPosition = -1;

            ViewGroup.LayoutParams lp;
            for (SwipeDismissRecyclerViewTouchListener.PendingDismiss pendingDismiss : listener.pendingDismisses) {
                // Reset view presentation
                pendingDismiss.view.setAlpha(1f);
                pendingDismiss.view.setTranslationX(0);
                lp = pendingDismiss.view.getLayoutParams();
                // Every pending view gets the same height given at construction, whatever height
                // its own animation left it at.
                lp.height = height;
                pendingDismiss.view.setLayoutParams(lp);
            }

            // Send a cancel event
            long time = SystemClock.uptimeMillis();
            // A cancel event at the current uptime with no meta state ends any gesture the
            // RecyclerView and its touch listeners are still tracking.
            MotionEvent cancelEvent = MotionEvent.obtain(time, time,
                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
            listener.recyclerView.dispatchTouchEvent(cancelEvent);

            // Cleared last, after the callback and the view resets have used the list, so the next
            // batch starts empty.
            listener.pendingDismisses.clear();
        }
    }
}
