/*
 * Tracks one touch at a time on a RecyclerView's items. ACTION_DOWN picks the item and asks
 * DismissCallbacks whether it may go, and ACTION_MOVE decides when the gesture becomes a
 * horizontal swipe and drags the item along. ACTION_UP or ACTION_CANCEL then either slides the
 * item off or animates it back. A finished slide-out hands the view to performDismiss, which
 * collapses its height with two listener objects that receive this instance. pendingAnimationCount
 * and pendingDismisses are the shared state through which overlapping dismissals are collected.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.hbx.api.client.ui.listener.animation.DismissAnimationEndListener;
import fi.lanrovia.hbx.api.client.ui.listener.animation.LayoutHeightUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link View.OnTouchListener} that makes the items of a RecyclerView dismissable by swiping
 * them horizontally. A swiped-away item has its height animated down; once every running dismiss
 * animation has ended, the {@link DismissCallbacks} receive all dismissed positions at once.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    // Cached ViewConfiguration and system-wide constant values
    public int swipingSlop;
    /**
     * Distance in pixels a horizontal move must exceed before it can become a swipe.
     */
    public int touchSlop;
    public int minFlingVelocity;
    public int maxFlingVelocity;
    public long animationDuration;
    /**
     * Raw screen coordinates of the DOWN event, the origin of every delta.
     */
    public float downX;
    public float downY;
    /**
     * Set once a MOVE passes the slop test; only then do the drag, the slide-out or the UP
     * snap-back happen.
     */
    public boolean swiping;
    /**
     * Set only while a dismissable gesture is tracked; MOVE, UP and CANCEL ignore events while it
     * is null.
     */
    public VelocityTracker velocityTracker;
    public int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Fixed properties
    public RecyclerView recyclerView;
    public DismissCallbacks callbacks;

    // Transient properties
    public List<PendingDismiss> pendingDismisses = new ArrayList<>();
    /**
     * Slide-outs started and not yet fully collapsed; raised here once per dismissal.
     */
    public int pendingAnimationCount = 0;
    public int downPosition = RecyclerView.NO_POSITION;
    /**
     * Set together with velocityTracker at DOWN and cleared with it, so the MOVE, UP and CANCEL
     * branches use it without a null check.
     */
    public View downView;

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given RecyclerView.
     *
     * @param recyclerView The RecyclerView whose items should be dismissable.
     * @param callbacks    The callback to ask whether an item may be dismissed and to tell about
     *                     dismissed items.
     */
    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        // Read with the RecyclerView's context, so the values are scaled for its display.
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The same short duration is used for the slide-out, the snap-back and the collapse.
        animationDuration = recyclerView.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Read here because the RecyclerView may not have been laid out at construction.
        if (viewWidth < 2) {
            // The first width of 2 or more is cached and kept from then on.
            viewWidth = recyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Find the item under the touch
                downView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = recyclerView.getChildAdapterPosition(downView);
                    // Only an item that may be dismissed gets a tracker; without one the later
                    // events ignore the gesture.
                    if (downPosition != RecyclerView.NO_POSITION && callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }
                }
                // Not consuming DOWN leaves scrolling and item clicks to the RecyclerView until a
                // swipe is recognised.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                // No tracker means the DOWN was not on a dismissable item.
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule: with viewWidth 1000, a swipe of more than 500 px dismisses toward
                // its own side at any speed.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The side follows the fling, which the line above has already matched to the
                    // drag.
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    // dismiss
                    final View dismissView = downView;
                    // Copied because downView and downPosition are reset below, long before the
                    // animation ends.
                    final int dismissPosition = downPosition;
                    // Counts this dismissal as running until its collapse has finished.
                    ++pendingAnimationCount;
                    dismissView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Uses the position recorded at DOWN, even if the adapter
                                    // changed during the slide.
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (swiping) {
                    // cancel
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                // Reset after every tracked gesture, dismissed or not, so the next DOWN starts
                // clean.
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = RecyclerView.NO_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // A cancelled gesture always snaps back, even when it never became a swipe and
                // there is nothing to undo.
                downView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = RecyclerView.NO_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Example with touchSlop 16: a move of 40 px across and 15 down counts (15 < 20);
                // 40 across and 25 down does not, which leaves the list to scroll.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Remembers the side the slop was crossed on, so the item starts from zero
                    // offset instead of jumping by the slop.
                    swipingSlop = (deltaX > 0 ? touchSlop : -touchSlop);
                    // Keeps the parent from taking over the rest of the gesture.
                    recyclerView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the RecyclerView's own touch handling (scrolling, item press state)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    recyclerView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    // Example with touchSlop 16 and viewWidth 1000: a drag of 250 px to the right
                    // moves the item 234 px and sets its alpha to 0.5.
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Fades out linearly, reaching 0 at half the width.
                    downView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move while swiping keeps it from the view's own onTouchEvent.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Collapses the swiped-away item and queues its position; the end listener of the last running
     * animation reports the whole batch.
     */
    private void performDismiss(View dismissView, int dismissPosition) {
        // The view's own LayoutParams and its height at this moment are handed to the listeners
        // below.
        ViewGroup.LayoutParams layoutParams = dismissView.getLayoutParams();
        int originalHeight = dismissView.getHeight();

        // Shrinks from the full height to 1 px over the short animation time.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);
        animator.addListener(new DismissAnimationEndListener(this, originalHeight));
        animator.addUpdateListener(new LayoutHeightUpdateListener(this, layoutParams, dismissView));

        // Queued before the animator starts, so the entry is in the list by the time its end
        // listener runs.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }

    /**
     * A dismissed item waiting for the other running dismiss animations to end. Sorting puts the
     * highest position first, so the callbacks receive the positions in reverse order.
     */
    public static class PendingDismiss implements Comparable<PendingDismiss> {
        public int position;
        public View view;

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        /**
         * Example: pending positions 2, 9 and 5 sort to 9, 5, 2.
         */
        @Override
        public int compareTo(@NonNull PendingDismiss other) {
            // Sort by descending position
            return other.position - position;
        }
    }

    /**
     * canDismiss is asked once per DOWN on an item; onDismiss gets the collected positions of a
     * batch.
     */
    public interface DismissCallbacks {
        /**
         * @param position The adapter position of the item
         */
        boolean canDismiss(int position);

        /**
         * Called once the dismiss animations have been completed
         *
         * @param recyclerView           The RecyclerView holding the dismissed items
         * @param reverseSortedPositions The adapter positions of the dismissed items, highest first
         */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }
}
