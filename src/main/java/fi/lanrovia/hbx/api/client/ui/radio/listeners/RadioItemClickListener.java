/*
 * Turns a tap on a radio list row into a selection by looking up the ChannelMedia at the tapped
 * position in the fragment's adapter and passing it to the fragment's callbacks.
 */
package fi.lanrovia.hbx.api.client.ui.radio.listeners;

import android.view.View;

import fi.lanrovia.hbx.api.client.ui.RadioFragment;
import fi.lanrovia.hbx.api.client.ui.listener.RecyclerItemClickListener;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

public class RadioItemClickListener implements RecyclerItemClickListener.OnItemClickListener {
    public final RadioFragment radioFragment;

    public RadioItemClickListener(RadioFragment fragment) {
        radioFragment = fragment;
    }

    @Override
    public void onItemClick(View view, int position) {
        ChannelMedia item = radioFragment.adapter.getItem(position);
        // getItem runs even when no callbacks are set. The selection is forwarded only when they
        // are.
        if (radioFragment.callbacks != null) {
            radioFragment.callbacks.onItemSelected(item);
        }
    }
}
