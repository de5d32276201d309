/*
 * Offers a generic single-choice list driven entirely by a bundle stored under KEY_ARGUMENTS in
 * the hosting activity's intent. The strings under KEY_OPTIONS become actions, and the title,
 * description and breadcrumb keys fill the header. The chosen option's index goes back to the
 * caller under KEY_SELECTED_OPTION with RESULT_OK.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

/**
 * Guided step that asks the user to pick one of the given options.
 */
public class OptionsFragment extends GuidedStepSupportFragment {

	/**
	 * These keys are shared with callers, which build the intent extra and read the result with
	 * them.
	 */
	public static final String KEY_ARGUMENTS        = "arguments";
	public static final String KEY_OPTIONS          = "options";
	public static final String KEY_SELECTED_OPTION  = "selected-option";
	public static final String KEY_TITLE            = "title";
	public static final String KEY_DESCRIPTION      = "description";
	public static final String KEY_BREADCRUMB       = "breadcrumb";


	@Override
	public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

		Bundle  args         = getActivity().getIntent().getBundleExtra(KEY_ARGUMENTS);
		String  options[]    = args.getStringArray(KEY_OPTIONS);

		// A bundle without an options array gives a step with no actions.
		if( options == null ) return;

		for( int i=0; i<options.length; i++ ) {
			// The id is the array index: with options {"A","B","C"}, choosing "B" gives id 1.
			actions.add(new GuidedAction.Builder(getActivity()).title(options[i]).id(i).build());
		}

	}

	@NonNull
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

		Bundle  args         = getActivity().getIntent().getBundleExtra(KEY_ARGUMENTS);
		Drawable drawable    = null;

		if( args == null ) {
			// The header cannot be built without the caller's bundle.
			throw new IllegalArgumentException("Expected a bundle of arguments");
		}

		// Missing header keys fall back to empty strings.
		String  title        = args.getString(KEY_TITLE,"");
		String  description  = args.getString(KEY_DESCRIPTION,"");
		String  breadcrumb   = args.getString(KEY_BREADCRUMB,"");

		return new GuidanceStylist.Guidance(title,description,breadcrumb,drawable);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {

		Intent  intent = new Intent();

		// GuidedAction ids are long; the cast to int is lossless because the ids come from array
		// indexes.
		intent.putExtra(KEY_SELECTED_OPTION,(int)action.getId());

		getActivity().setResult(Activity.RESULT_OK, intent);

		finishGuidedStepSupportFragments();
	}


}
