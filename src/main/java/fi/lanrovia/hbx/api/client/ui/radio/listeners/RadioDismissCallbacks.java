/*
 * Swipe-dismiss callbacks for the radio list. canDismiss reports false for every position, and
 * onDismiss removes each reported position from the RadioFragment's adapter.
 */
package fi.lanrovia.hbx.api.client.ui.radio.listeners;

import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.hbx.api.client.ui.RadioFragment;
import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener;

public class RadioDismissCallbacks implements SwipeDismissRecyclerViewTouchListener.DismissCallbacks {
    public final RadioFragment radioFragment;

    public RadioDismissCallbacks(RadioFragment fragment) {
        radioFragment = fragment;
    }

    @Override
    public boolean canDismiss(int position) {
        return false;
    }

    @Override
    public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
        // Positions are removed one at a time in array order, with a notify after each. Each later
        // position is therefore applied to the list as already changed by earlier removals.
        for (int position : reverseSortedPositions) {
            radioFragment.adapter.remove(position);
            radioFragment.adapter.notifyDataSetChanged();
        }
    }
}
