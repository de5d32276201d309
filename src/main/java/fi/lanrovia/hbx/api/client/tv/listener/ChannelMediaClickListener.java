/*
 * Starts playback of a clicked channel at once, giving the playback activity the channel video
 * mode and the channel id as the stream id.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

/**
 * Channel item click listener
 */
public class ChannelMediaClickListener extends AbstractClickListener<ChannelMedia> {

    public ChannelMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void onClick(@NonNull ChannelMedia item, @NonNull Presenter.ViewHolder viewHolder) {

        Intent intent = new Intent(getFragment().getActivity(), PlaybackActivity.class);
        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL);
        intent.putExtra("stream_id", item.getChannelId());
        // Launched with the new-task flag and, unlike the other listeners here, with no transition
        // bundle.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getFragment().startActivity(intent);

    }

}
