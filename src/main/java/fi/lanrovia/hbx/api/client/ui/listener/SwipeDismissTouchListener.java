package fi.lanrovia.hbx.api.client.ui.listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.ui.listener.animation.SwipeDismissEndListener;
import fi.lanrovia.hbx.api.client.ui.listener.animation.SwipeHeightUpdateListener;

/**
 * A {@link View.OnTouchListener} that makes a single view dismissable by swiping it
 * horizontally. Once the view has been swiped away, its height is animated down before
 * the {@link DismissCallbacks} are involved.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    // Cached ViewConfiguration and system-wide constant values
    public int swipingSlop;
    public int touchSlop;
    public int minFlingVelocity;
    public int maxFlingVelocity;
    public long animationDuration;
    public float downX;
    public float downY;
    public boolean swiping;
    public VelocityTracker velocityTracker;
    public float translationX;
    // Client callbacks deciding whether the token may be dismissed
    public DismissCallbacks callbacks;
    public int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    public View view;
    public Object token;

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view      The view being updated
     * @param token     The Token object representing the the view
     * @param callbacks The DismissCallbacks to call for each dismissed item.
     */
    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        // All thresholds are scaled for screen density by ViewConfiguration.
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = view.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // offset because the view is translated during swipe
        motionEvent.offsetLocation(translationX, 0);

        // The width is read here rather than in the constructor because the view may not have been
        // laid out yet. Anything below 2 is treated as not yet known, so it is read again on each
        // event until a real width comes back.
        if (viewWidth < 2) {
            viewWidth = this.view.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // TODO: ensure this is a finger, and set a flag
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                // The tracker is only created when the token may be dismissed. A null tracker is
                // what makes the later UP, CANCEL and MOVE cases ignore the gesture.
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // Not consuming DOWN leaves the view's normal press and click handling in place
                // until a swipe is recognised.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // Units of 1000 give velocities in pixels per second, the same units as the fling
                // limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule, using integer division: with width 400 a drag must pass 200 px.
                // It only applies once a swipe was recognised.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss) {
                    // dismiss
                    this.view.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Collapse the view's height once it has slid out
                                    SwipeDismissTouchListener listener = SwipeDismissTouchListener.this;
                                    ViewGroup.LayoutParams layoutParams = listener.view.getLayoutParams();
                                    int originalHeight = listener.view.getHeight();
                                    // After sliding out, the height is animated from its current
                                    // value down to 1 px. The original height is handed to the end
                                    // listener.
                                    ValueAnimator heightAnimator = ValueAnimator.ofInt(originalHeight, 1)
                                            .setDuration(listener.animationDuration);
                                    heightAnimator.addListener(
                                            new SwipeDismissEndListener(listener, layoutParams, originalHeight));
                                    heightAnimator.addUpdateListener(
                                            new SwipeHeightUpdateListener(listener, layoutParams));
                                    heightAnimator.start();
                                }
                            });
                } else if (swiping) {
                    // cancel
                    this.view.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                // Recycling returns the tracker to its pool, so the field is nulled. Resetting all
                // gesture state makes the next DOWN start from scratch.
                velocityTracker.recycle();
                velocityTracker = null;
                translationX = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                this.view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);
                velocityTracker.recycle();
                velocityTracker = null;
                translationX = 0;
                downX = 0;
                downY = 0;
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
                // A swipe starts once horizontal travel passes the touch slop and vertical travel
                // is under half of it. With slop 8 and dx 20, dy 9 starts a swipe but dy 10 does
                // not.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Subtracting the slop in the drag direction keeps the view from jumping by
                    // the slop distance when the swipe starts.
                    swipingSlop = (deltaX > 0 ? touchSlop : -touchSlop);
                    // Keeps the parent from taking over the rest of the gesture, for example as a
                    // scroll.
                    this.view.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel the view's own touch handling (un-highlighting it)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // Sends the view a CANCEL for the same pointer, so it drops any pressed state
                    // it set from DOWN.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    this.view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    // The raw delta is stored so that the next event can be offset by it at the
                    // top of onTouch.
                    translationX = deltaX;
                    this.view.setTranslationX(deltaX - swipingSlop);
                    // Fades out linearly, reaching 0 at half the width and clamped to 0..1. With
                    // width 400 and dx 100 the alpha is 0.5.
                    this.view.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public interface DismissCallbacks {
        /**
         * @param token The token passed in during swipe setup
         */
        boolean canDismiss(Object token);

        /**
         * Called once the dismiss animations have been completed
         *
         * @param view  The view that should be dismissed
         * @param token The token that is used to tie the view into the backend
         */
        void onDismiss(View view, Object token);
    }
}
