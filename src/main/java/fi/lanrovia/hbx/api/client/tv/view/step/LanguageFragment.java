/*
 * Lets the user pick an audio track from the playback controller's audio capability as a leanback
 * guided step, and also serves as the controller's language delegate. setup must run first,
 * because building the actions, refreshing the link and showing the dialog all read
 * playbackController or parentFragment. initAudioAssetFeatureLayout fills or clears one slot of a
 * shared action adapter, and showLanguageDialog adds this same instance as a step. Clicking an
 * action selects the track with the same id, pops the step and reports the close to the stored
 * listener.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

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
import fi.lanrovia.hbx.mediaplayer.AudioTrackCapability;
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LanguageFragment extends GuidedStepSupportFragment implements LanroviaPlaybackController.LanguageDelegate {

    /**
     * Re-read from the controller in onCreateActions and initAudioAssetFeatureLayout;
     * onGuidedActionClicked dereferences it, so it must be non-null by the time an action is
     * clicked.
     */
    public AudioTrackCapability audioTrackCapability;
    public LanroviaPlaybackController playbackController;

    /**
     * Index of the slot in actionAdapter that holds the audio link; set together with the adapter
     * through setActionAdapter.
     */
    public int actionPosition;
    public Fragment parentFragment;
    public SparseArrayObjectAdapter actionAdapter;
    public LanroviaPlaybackController.LanguageDialogListener closeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);

        // Drops anything the superclass added, so the list holds only track entries; with a null
        // capability the step shows no actions at all.
        actions.clear();

        audioTrackCapability = playbackController.getAudioTrackCapability();

        if (audioTrackCapability != null) {

            audioTrackCapability.getCurrentAudioTrack();

            for (LocalizedAsset localizedAsset : audioTrackCapability.getAvailableAudioTracks()) {
                // The action id is the track id, which onGuidedActionClicked matches; a track with
                // id 3 becomes action 3.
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
                StringService.Companion.getText(getActivity(), R.string.movie_language),
                "",
                null,
                getActivity().getDrawable(R.drawable.ic_audio_selection));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // If no track id equals the action id, nothing happens; every matching track repeats the
        // select, pop and callback.
        for (LocalizedAsset localizedAsset : audioTrackCapability.getAvailableAudioTracks()) {
            if (localizedAsset.getId() == action.getId()) {
                audioTrackCapability.setCurrentAudioTrack(localizedAsset);
                // Pops the top back-stack entry, closing the step before the listener is told.
                getFragmentManager().popBackStack();

                if (closeListener != null) {
                    closeListener.onLanguageDialogClose(true);
                }
            }
        }
    }

    /**
     * Call before the fragment is shown or any delegate method runs; returns this for chaining, as
     * in new LanguageFragment().setup(parent, controller).
     */
    public LanguageFragment setup(Fragment parentFragment, LanroviaPlaybackController playbackController) {
        this.playbackController = playbackController;
        this.parentFragment = parentFragment;
        return this;
    }

    public void setActionAdapter(SparseArrayObjectAdapter actionAdapter, int actionPosition) {
        this.actionAdapter = actionAdapter;
        this.actionPosition = actionPosition;
    }

    @Override
    public boolean initAudioAssetFeatureLayout() {
        boolean status = false;

        // Refreshed so the link reflects the controller's current track list.
        audioTrackCapability = playbackController.getAudioTrackCapability();

        // With no adapter bound, the slot is left untouched.
        if (actionAdapter != null) {
            // The link appears only when there is a real choice, for example with 2 tracks; with 1
            // or 0 tracks, or a null capability, the slot is cleared.
            if (audioTrackCapability != null && audioTrackCapability.getAvailableAudioTracks().size() > 1) {
                actionAdapter.set(actionPosition,
                                TVLink.builder()
                                        .title(StringService.Companion.getText(parentFragment.getActivity(), R.string.movie_language))
                                        .image(R.drawable.ic_audio_selection)
                                        .type(TVLink.Type.SELECT_AUDIO)
                                        .build());
            } else {
                actionAdapter.clear(actionPosition);
            }
        }
        return status;
    }

    @Override
    public void showLanguageDialog(int stream) {
        // Adds this same instance to the parent fragment's manager, so setup must have supplied
        // parentFragment.
        add(parentFragment.getFragmentManager(), LanguageFragment.this);
    }

    @Override
    public void setOnCloseListener(@NotNull LanroviaPlaybackController.LanguageDialogListener listener) {
        // Replaces any earlier listener; it receives onLanguageDialogClose(true) after a track is
        // chosen.
        this.closeListener = listener;
    }
}
