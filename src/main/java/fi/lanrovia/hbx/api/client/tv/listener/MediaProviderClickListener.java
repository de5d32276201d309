/*
 * Opens the VOD grid for a clicked media provider, passing the provider name as the title and a
 * newly built VOD filter context restricted to the provider's term. When the provider needs
 * conditional authentication and has a form link, that link's address is added as the
 * unlockFormLink extra. Otherwise the grid is opened without it.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;

/**
 * Media provider item click listener
 */
public class MediaProviderClickListener extends AbstractClickListener<MediaProvider> {

    public MediaProviderClickListener(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void onClick(@NonNull MediaProvider item, @NonNull Presenter.ViewHolder viewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
        intent.putExtra("mode", GridActivity.Mode.VOD);
        intent.putExtra("title", item.getName());
        // Built from scratch on each click, so no filter from the calling screen carries over.
        intent.putExtra("filterContext", FilterContext.builder()
                        .type(FilterContext.Profile.VOD)
                        .title(item.getName())
                        .providers(new String[] { item.getDatalistTerm() })
                        .build());
        // Both checks must pass: a provider that needs authentication but has no form link opens
        // the grid without the extra, and the null check keeps getHref from being called on null.
        if (item.needsConditionalAuth() && item.getConditionalAuthFormLink() != null) {
            intent.putExtra("unlockFormLink", item.getConditionalAuthFormLink().getHref());
        }

        getFragment().startActivity(intent, bundle);
    }
}
