/*
 * Opens the details screen in program mode for a clicked program and passes the item's resource
 * address as the media item. The scene transition shares no view.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

/**
 * Program item click listener
 */
@TargetApi(21)
public class ProgramMediaClickListener extends AbstractClickListener<ProgramMedia> {


    public ProgramMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void onClick(@NonNull final ProgramMedia item, @NonNull Presenter.ViewHolder viewHolder) {

        Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // Without a shared element the clicked view may be of any type, unlike the recording and
        // VOD listeners, which cast it to ImageCardView.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();

        intent.putExtra("mode", DetailsActivity.Mode.PROGRAM);
        intent.putExtra("mediaItem", item.getResourceHref());

        getFragment().startActivity(intent, bundle);

    }

}
