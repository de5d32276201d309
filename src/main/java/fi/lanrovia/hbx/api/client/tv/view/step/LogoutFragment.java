/*
 * Asks the user to confirm logging out with a yes/no guided step that has localized texts and a
 * logout icon. Choosing an action sets the hosting activity's result, which is OK only for the yes
 * action, and then closes the guided steps so the caller can act on that result.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.StringService;

import java.util.List;

/**
 * Guided step that asks the user to confirm logging out.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LogoutFragment extends GuidedStepSupportFragment {

	@Override
	public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
		getResources();
		String yes = StringService.Companion.getText(getActivity(), R.string.general_yes);
		String no  = StringService.Companion.getText(getActivity(), R.string.general_no);

		// The ids are the contract with onGuidedActionClicked: 0 means yes and 1 means no.
		actions.add(new GuidedAction.Builder(getActivity()).title(yes).id(0).build());
		actions.add(new GuidedAction.Builder(getActivity()).title(no).id(1).build());
	}

	@NonNull
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		getResources();
		String    title = StringService.Companion.getText(getActivity(), R.string.login_logout);
		String    desc  = StringService.Companion.getText(getActivity(), R.string.general_are_you_sure);

		// ContextCompat resolves the drawable on any API level.
		Drawable tvIcon = ContextCompat.getDrawable(getActivity(), R.drawable.tv_logout);

		return new GuidanceStylist.Guidance(title,desc,"",tvIcon);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// For example, yes (id 0) gives RESULT_OK, and no (id 1) or any other id gives
		// RESULT_CANCELED.
		getActivity().setResult(action.getId()==0?Activity.RESULT_OK:Activity.RESULT_CANCELED);

		finishGuidedStepSupportFragments();
	}


}
