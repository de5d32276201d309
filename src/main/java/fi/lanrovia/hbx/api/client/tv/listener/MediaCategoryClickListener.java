/*
 * Opens a grid for a clicked media category. Categories above the sub-collection level open
 * another category grid, while categories at or below that level open the VOD grid. In both cases
 * the grid gets the category title and a filter context built from the stored one with the clicked
 * category's term as its categories.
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

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;

/**
 * Category item click listener
 */
@TargetApi(21)
public class MediaCategoryClickListener extends AbstractClickListener<MediaCategory> {

    public final FilterContext filterContext;

    /**
     * Parsed once when the class is loaded; a term that is not an integer makes class
     * initialization fail with NumberFormatException.
     */
    public static final int subCollectionLevel = Integer.parseInt(MediaCategoryLevelTerm.SUB_COLLECTION.getTerm());

    public MediaCategoryClickListener(Fragment fragment, FilterContext filterContext) {
        super(fragment);

        this.filterContext = Preconditions.checkNotNull(filterContext);
    }

    @Override
    public void onClick(@NonNull MediaCategory item, @NonNull Presenter.ViewHolder viewHolder) {

        Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();

        // For a threshold t, a level of t minus 1 gives CATEGORY, while a level of t or deeper
        // gives VOD.
        GridActivity.Mode mode = ( item.getLevel() < subCollectionLevel ) ? GridActivity.Mode.CATEGORY : GridActivity.Mode.VOD;

        intent.putExtra("mode", mode);
        intent.putExtra("title", item.getTitle());
        // The stored filter context is the base for every click; only the one term of the clicked
        // category is passed to categories().
        intent.putExtra("filterContext", this.filterContext.buildUpon().categories(new String[] { item.getDatalistTerm() }).build());
        getFragment().startActivity(intent, bundle);

    }

}
