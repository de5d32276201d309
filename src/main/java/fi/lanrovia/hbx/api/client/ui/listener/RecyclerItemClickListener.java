/*
 * Feeds every touch event of a RecyclerView to a GestureDetector from the item-touch interception
 * hook. When the detector reports a single tap, the child under that event is passed with its
 * adapter position to the OnItemClickListener.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports single taps on RecyclerView items with the adapter position of the tapped item. Touches
 * are only observed, never consumed, so scrolling and the items' own listeners keep working.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public final OnItemClickListener listener;
    public final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // A drag or long press ends without onSingleTapUp, so it reports no click.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        // Looked up for every event, so on the tap's UP it is the item under the finger at
        // release.
        View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // Every event goes through the detector; it reports true only for the UP of a single tap.
        if (gestureDetector.onTouchEvent(motionEvent) && childView != null && listener != null) {
            // The position is NO_POSITION if the item has no adapter position yet, for example
            // during a pending adapter update; it is passed on as is.
            listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        // Nothing is intercepted, so no events arrive here.
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Taps are detected from intercepted events only; nothing to change here.
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
