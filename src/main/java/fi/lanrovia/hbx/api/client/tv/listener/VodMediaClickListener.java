/*
 * Opens the details screen in VOD mode for a clicked VOD item, passing its resource address and
 * sharing the card's main image as the "hero" transition element.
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
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

/**
 * VOD item click listener
 */
@TargetApi(21)
public class VodMediaClickListener extends AbstractClickListener<VodMedia> {

    public VodMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void onClick(@NonNull final VodMedia item, @NonNull Presenter.ViewHolder viewHolder) {

        Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // The view holder's view must be an ImageCardView, or the cast throws ClassCastException
        // before the details screen starts; the shared name "hero" is the same one the recording
        // listener uses.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity(),
                ((ImageCardView) viewHolder.view).getMainImageView(),
                "hero").toBundle();

        intent.putExtra("mode", DetailsActivity.Mode.VOD);
        intent.putExtra("mediaItem", item.getResourceHref());

        getFragment().startActivity(intent, bundle);

    }

}
