/*
 * Opens the grid screen for a clicked media bucket. The bucket type fixed at construction chooses
 * the grid mode and which of the bucket's links is sent as the bucket link. The bucket name and
 * the filter context given at construction are added as extras for every type. A bucket without a
 * media link is ignored.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

/**
 * Bucket recording item click listener
 */
@TargetApi(21)
public class BucketClickListener extends AbstractClickListener<MediaBucket> {

    /**
     * Fixed per listener; decides both the grid mode and the choice of link.
     */
    public final Type type;

    public final FilterContext filterContext;

    public BucketClickListener(Fragment fragment, Type type, FilterContext filterContext) {
        super(fragment);

        this.type = Preconditions.checkNotNull(type);
        this.filterContext = Preconditions.checkNotNull(filterContext);
    }

    @Override
    public void onClick(@NonNull MediaBucket item, @NonNull Presenter.ViewHolder viewHolder) {

        Link link = item.getMediaLink();
        // Checked before the type, so a VOD bucket with only a season link still starts nothing.
        if(link == null) {
            return;
        }

        Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
        // Scene transition with no shared view.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();

        String bucketLink = null;

        intent.putExtra("title", item.getName());
        intent.putExtra("filterContext", this.filterContext);

        switch (type) {
            case RECORDING:
                intent.putExtra("mode", GridActivity.Mode.RECORDING);
                bucketLink = link.getHref();
                break;
            case VOD:
                intent.putExtra("mode", GridActivity.Mode.VOD);
                // For VOD the season link is preferred, and the media link is used only when there
                // is no season link.
                Link seasonLink = item.getOptionalSeasonMediaLink();
                if (seasonLink != null) {
                    bucketLink = seasonLink.getHref();
                } else {
                    bucketLink = link.getHref();
                }
                break;
            case PROGRAM:
                intent.putExtra("mode", GridActivity.Mode.PROGRAM);
                bucketLink = link.getHref();
                break;
            default:
                // Any constant added to Type without its own case fails here at click time, after
                // the intent has been partly filled.
                throw new IllegalArgumentException("Unsupported type: " + type);
        }

        intent.putExtra("bucketLink", bucketLink);

        getFragment().startActivity(intent, bundle);
    }

    public static enum Type {
        RECORDING,
        VOD,
        PROGRAM;
    }

}
