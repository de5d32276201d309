/*
 * Lets the user pick a subtitle track from the playback controller's subtitle capability as a
 * leanback guided step, and also serves as the controller's subtitle delegate. setup must run
 * first, because building the actions, refreshing the link and showing the dialog all read
 * playbackController or parentFragment. initSubtitleFeatureLayout fills or clears one slot of a
 * shared action adapter, and showSubtitleDialog adds this same instance as a step. Clicking an
 * action selects the track with the same id, hides and pops the step, then reports the close to
 * the stored listener.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset;
import fi.lanrovia.hbx.mediaplayer.SubtitleCapability;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SubtitleFragment extends GuidedStepSupportFragment implements LanroviaPlaybackController.SubtitleDelegate {

    /**
     * Re-read from the controller in onCreateActions and initSubtitleFeatureLayout;
     * onGuidedActionClicked dereferences it, so it must be non-null when an action is clicked.
     */
    public SubtitleCapability subtitleCapability;
    public LanroviaPlaybackController playbackController;

    /**
     * Index of the slot in actionAdapter that holds the subtitle link; set together with the
     * adapter through setActionAdapter.
     */
    public int actionPosition;
    public Fragment parentFragment;
    public SparseArrayObjectAdapter actionAdapter;
    public LanroviaPlaybackController.SubtitleDialogListener closeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);

        // Drops anything the superclass added, so only subtitle entries remain; a null capability
        // leaves the step empty.
        actions.clear();

        subtitleCapability = playbackController.getSubtitleCapability();

        if (subtitleCapability != null) {

            subtitleCapability.getCurrentSubtitleTrack();

            for (LocalizedAsset localizedAsset : subtitleCapability.getAvailableSubtitleTracks()) {
                // The action id is the track id, so onGuidedActionClicked can find the chosen
                // track; track id 5 becomes action 5.
                actions.add(
                        new GuidedAction.Builder(getActivity())
                                .id(localizedAsset.getId())
                                .title(localizedAsset.getTitle())
                                .description(localizedAsset.getLanguageCode())
                                .hasNext(true)
                                .build());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Context.getDrawable(int) needs API 21, which the TargetApi annotation covers; the
        // description is empty and there is no breadcrumb.
        return new GuidanceStylist.Guidance(
                StringService.Companion.getText(getActivity(), R.string.movie_subtitle_languages),
                "",
                null,
                getActivity().getDrawable(R.drawable.ic_subtitle_selection));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // No matching id means no change; each track whose id matches repeats the select, hide,
        // pop and callback.
        for (LocalizedAsset localizedSubtitle : subtitleCapability.getAvailableSubtitleTracks()) {
            if (localizedSubtitle.getId() == action.getId()) {
                subtitleCapability.setCurrentSubtitleTrack(localizedSubtitle);
                // The view is hidden before the back-stack pop, so the step disappears at once.
                getView().setVisibility(View.GONE);
                getFragmentManager().popBackStack();

                if (closeListener != null) {
                    closeListener.onSubtitleDialogClose(true);
                }
            }
        }
    }

    /**
     * Must precede display and every delegate call; returns this so creation and setup chain in
     * one expression.
     */
    public SubtitleFragment setup(Fragment parentFragment, LanroviaPlaybackController playbackController) {
        this.playbackController = playbackController;
        this.parentFragment = parentFragment;
        return this;
    }

    public void setActionAdapter(SparseArrayObjectAdapter actionAdapter, int actionPosition) {
        this.actionAdapter = actionAdapter;
        this.actionPosition = actionPosition;
    }

    @Override
    public boolean initSubtitleFeatureLayout() {
        boolean status = false;

        // Refreshed so the link matches the current subtitle list.
        subtitleCapability = playbackController.getSubtitleCapability();

        // Without a bound adapter the slot is left alone.
        if (actionAdapter != null) {
            // The link needs more than one track: 3 tracks set the slot, while 1 or 0 tracks, or a
            // null capability, clear it.
            if (subtitleCapability != null && subtitleCapability.getAvailableSubtitleTracks().size() > 1) {
                actionAdapter.set(actionPosition,
                        TVLink.builder()
                                .title(StringService.Companion.getText(parentFragment.getActivity(), R.string.movie_subtitle_languages))
                                .image(R.drawable.ic_subtitle_selection)
                                .type(TVLink.Type.SELECT_SUBTITLES)
                                .build());
            } else {
                actionAdapter.clear(actionPosition);
            }
        }
        return status;
    }

    @Override
    public void showSubtitleDialog(int stream) {
        // Adds this same instance through the parent fragment's manager, so parentFragment from
        // setup must be set.
        add(parentFragment.getFragmentManager(), SubtitleFragment.this);
    }

    @Override
    public void setOnCloseListener(@NotNull LanroviaPlaybackController.SubtitleDialogListener listener) {
        // Replaces any earlier listener; it receives onSubtitleDialogClose(true) once a track is
        // selected.
        this.closeListener = listener;
    }
}
