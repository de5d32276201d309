/*
 * Opens the details screen in recording mode for a clicked recording, passing its resource address
 * and sharing the card's main image under the transition name "hero". A flag fixed at construction
 * adds a useChannelLogo extra set to true; when the flag is off, the extra is left out entirely.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

/**
 * Recording item click listener
 */
@TargetApi(21)
public class RecordingMediaClickListener extends AbstractClickListener<RecordingProgramMedia> {

    /**
     * False when built through the one-argument constructor.
     */
    public final boolean useChannelLogo;

    public RecordingMediaClickListener(Fragment fragment) {
        this(fragment, false);
    }

    public RecordingMediaClickListener(Fragment fragment, boolean useChannelLogo) {
        super(fragment);

        this.useChannelLogo = useChannelLogo;
    }

    @Override
    public void onClick(@NonNull final RecordingProgramMedia item, @NonNull Presenter.ViewHolder viewHolder) {

        Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // The cast requires the clicked view to be an ImageCardView; any other view throws
        // ClassCastException before any activity starts.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity(),
                ((ImageCardView) viewHolder.view).getMainImageView(),
                "hero").toBundle();

        intent.putExtra("mode", DetailsActivity.Mode.RECORDING);
        intent.putExtra("mediaItem", item.getResourceHref());
        // Only a true value is ever written, so a false flag and a missing extra look the same to
        // the receiver.
        if(useChannelLogo) {
            intent.putExtra("useChannelLogo", true);
        }

        getFragment().startActivity(intent, bundle);

    }

}
