/*
 * Routes a clicked menu link to its screen according to the link's type. Most types open an
 * activity with a scene transition and pass the link title, and the grid and program types also
 * pass the link's filter context. EPG current/next opens the EPG screen with only its mode. Logout
 * starts the guided step screen for a result from the outermost ancestor fragment, and system info
 * shows a dialog instead of starting an activity. Types with no case do nothing.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.view.category.CategoryActivity;
import fi.lanrovia.hbx.api.client.tv.view.dialog.SystemInfoDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.client.tv.view.programs.ProgramsActivity;
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity;

/**
 * Link item click listener
 */
@TargetApi(21)
public class LinkClickListener extends AbstractClickListener<TVLink> {

    public LinkClickListener(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void onClick(@NonNull TVLink item, @NonNull Presenter.ViewHolder viewHolder) {

        Intent intent;
        Bundle bundle;

        // Switching on an enum throws NullPointerException if the link has no type.
        switch (item.getType()) {
            case CHANNEL_CATEGORIES:
                intent = new Intent(getFragment().getActivity(), CategoryActivity.class);
                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
                intent.putExtra("mode", CategoryActivity.Mode.CHANNEL);
                intent.putExtra("title", item.getTitle());
                getFragment().startActivity(intent, bundle);
                break;
            case CHANNEL_GRID:
                intent = new Intent(getFragment().getActivity(), GridActivity.class);
                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
                intent.putExtra("mode", GridActivity.Mode.CHANNEL);
                intent.putExtra("title", item.getTitle());
                getFragment().startActivity(intent, bundle);
                break;
            // VOD and recording grids differ from the channel grid only in their mode and in also
            // passing the link's filter context.
            case VOD_GRID:
                intent = new Intent(getFragment().getActivity(), GridActivity.class);
                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
                intent.putExtra("mode", GridActivity.Mode.VOD);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filterContext", item.getFilterContext());
                getFragment().startActivity(intent, bundle);
                break;
            case RECORDING_GRID:
                intent = new Intent(getFragment().getActivity(), GridActivity.class);
                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
                intent.putExtra("mode", GridActivity.Mode.RECORDING);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filterContext", item.getFilterContext());
                getFragment().startActivity(intent, bundle);
                break;
            // Both program types open the same programs screen with the same extras, and no mode
            // extra is set.
            case PROGRAMS_GRID:
            case EPG_PROGRAMS:
                intent = new Intent(getFragment().getActivity(), ProgramsActivity.class);
                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filterContext", item.getFilterContext());
                getFragment().startActivity(intent, bundle);
                break;
            // Providers are listed in the grid screen in its provider mode, with the link's filter
            // context.
            case EXPLICIT_PROVIDERS:
                intent = new Intent(getFragment().getActivity(), GridActivity.class);
                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
                intent.putExtra("mode", GridActivity.Mode.PROVIDER);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filterContext", item.getFilterContext());
                getFragment().startActivity(intent, bundle);
                break;
            // Only the mode is passed here, with no title and no filter context.
            case EPG_CURRENT_NEXT:
                intent = new Intent(getFragment().getActivity(), EpgActivity.class);
                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
                intent.putExtra("mode", EpgActivity.Mode.CURRENT_NEXT);
                getFragment().startActivity(intent, bundle);
                break;
            case LOGOUT:
                intent = new Intent(getFragment().getActivity(), GuidedStepActivity.class);
                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
                intent.putExtra("action", GuidedStepActivity.Action.LOGOUT);

                // The result must reach the outermost fragment. Example: for fragment C inside B
                // inside A, C's parent B is passed to findRootFragment, which climbs to A, and A
                // receives request code 0.
                Fragment fragment = getFragment();
                if (fragment.getParentFragment() != null) {
                    fragment = findRootFragment(fragment.getParentFragment());
                }
                fragment.startActivityForResult(intent, 0, bundle);
                break;
            case SYSTEM_INFO:
                FragmentManager fragmentManager = getFragment().getFragmentManager();
                // Any system info dialog already found under the tag is dismissed first, so at
                // most one stays open; the new one is shown under the same tag.
                DialogFragment systemInfoDialog = (DialogFragment)fragmentManager.findFragmentByTag("system_info_dialog");
                if (systemInfoDialog != null) {
                    systemInfoDialog.dismiss();
                }
                new SystemInfoDialogFragment().show(fragmentManager, "system_info_dialog");
                break;

            // Unhandled types fall through silently.
            default:
        }
    }

    /**
     * Recursive: returns the given fragment when it has no parent, otherwise its outermost
     * ancestor, recursing once per nesting level.
     */
    public final Fragment findRootFragment(Fragment fragment) {
        Fragment srcFragment = fragment;
        if (fragment.getParentFragment() != null) {
            srcFragment = findRootFragment(fragment.getParentFragment());
        }
        return srcFragment;
    }
}
