/*
 * Drives a leanback search screen that shows one result row per FilterContext passed in the
 * arguments. onCreate reads the contexts and title, sets up the results adapter, the child set and
 * the adapter-to-click-selector map, and starts loader 0, which fetches the service root and
 * follows a media link. When that load finishes, onLoadFinished reads the query-form link and adds
 * one headless child fragment per context, chosen by profile, whose adapter becomes a ListRow.
 * Submitting a query reloads every child with a copy of its context that carries the query. Row
 * clicks are routed back to each child's click selector through the map.
 */
package fi.lanrovia.hbx.api.client.tv.view.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.main.PaginatedAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.ProgramAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.RecordingAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.VodAdapterFragment;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;
import fi.lanrovia.hbx.api.client.util.AndroidUtil;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.Transform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(21)
public class SearchFragment extends                      SearchSupportFragment
                            implements                   SearchSupportFragment.SearchResultProvider,
                                                         LoaderManager.LoaderCallbacks<HalResponse> {

    private static final String TAG = SearchFragment.class.getSimpleName();

    public static final String KEY_CONTEXTS = "contexts";
    public static final String KEY_TITLE = "title";

    /**
     * Set from the arguments in onCreate; rows in the results follow this list's order.
     */
    private List<FilterContext> filterContexts;

    private ArrayObjectAdapter resultsAdapter;
    /**
     * Children created for the current load. This set is cleared and refilled together with
     * resultsAdapter and clickListenerSelectors, so the three stay in step.
     */
    private Set<PaginatedAdapterFragment> fragments;

    /**
     * Href of the query-form link from the last finished load; it is handed to each child as
     * mediaQueryLink.
     */
    private String mediaQueryLink;
    private BackgroundManager backgroundManager;
    private DisplayMetrics displayMetrics;

    /**
     * Keyed by each child's ObjectAdapter, which is also the adapter of that child's ListRow, so a
     * clicked row can be traced back to the selector of the child that built it.
     */
    private Map<ObjectAdapter, ClickListenerSelector> clickListenerSelectors;

    @Override
    public void onLoadFinished(Loader<HalResponse> loader, HalResponse data) {
        // Only loader 0 is started, so a null response, a reset loader or any other id is ignored.
        if (data == null || loader.isReset() || (loader.getId() != 0)) {
            return;
        }
        else {
            switch (loader.getId()) {
                default:
                    // Do nothing
                    break;
            }
            // A missing body returns before the clears below, so rows from an earlier load stay on
            // screen.
            if (data.getBody() == null) {
                return;
            }
        }

        // Clearing first makes a repeated delivery rebuild the rows instead of appending
        // duplicates.
        resultsAdapter.clear();
        fragments.clear();
        clickListenerSelectors.clear();

        Link queryLink = ((ReadableRepresentation) data.getBody()).getLinkByRel(getString(R.string.xrtv_query_form));
        // Without a query-form link the rows stay empty after the clears.
        if (queryLink != null) {
            mediaQueryLink = queryLink.getHref();
            for (FilterContext filterContext : filterContexts) {
                // This check only logs; the loop still creates and adds the child.
                if (this.isDetached() || this.isRemoving()) {
                    Log.e(TAG, new StringBuilder("Running fragment is ")
                                  .append(isDetached() ? "detached" : "removed")
                                  .toString());
                }
                Bundle args = new Bundle();
                Fragment fragment = null;
                // Each of the three Profile values maps to its own fragment class; the null check
                // below covers a profile that matches no case.
                switch (filterContext.getProfile()) {
                    case VOD:
                        fragment = new VodAdapterFragment();
                        break;
                    case PROGRAM:
                        fragment = new ProgramAdapterFragment();
                        break;
                    case RECORDING:
                        fragment = new RecordingAdapterFragment();
                        break;
                }
                if (fragment != null) {
                    // The child receives these keys as its arguments; FilterContext must be
                    // Serializable to go into the Bundle.
                    args.putSerializable("filterContext", filterContext);
                    args.putString("mediaQueryLink", mediaQueryLink);
                    args.putBoolean("postpone", true);
                    fragment.setArguments(args);

                    // The child is added with no container and no tag, so it is not placed in any
                    // layout. Its results appear only through the ListRow built below.
                    getChildFragmentManager()
                            .beginTransaction()
                            .add(fragment, null)
                            .commit();
                    // Runs the add at once, so the child has gone through its attach and create
                    // callbacks before its adapter and click selector are read. With a plain
                    // commit, those reads would happen before the transaction runs.
                    getChildFragmentManager()
                            .executePendingTransactions();

                    // The cast requires each of the three fragment classes to be a
                    // PaginatedAdapterFragment.
                    PaginatedAdapterFragment vaf = (PaginatedAdapterFragment) fragment;
                    ObjectAdapter objectAdapter = vaf.getAdapter();
                    ClickListenerSelector clickListenerSelector = vaf.getClickListenerSelector();
                    clickListenerSelectors.put(objectAdapter, clickListenerSelector);
                    fragments.add(vaf);

                    // The row uses the context title as its header and the child's adapter for its
                    // items.
                    resultsAdapter.add(new ListRow(new HeaderItem(filterContext.getTitle()), objectAdapter));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The background is set up on each start and released in onStop; attach is skipped when
        // one is already attached.
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background);
        if (! backgroundManager.isAttached()) {
            backgroundManager.attach(getActivity().getWindow());
        }
        // Reads the current display size in pixels for AndroidTvUtil.setBackground.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        AndroidTvUtil.setBackground(getActivity(), backgroundManager, null, width, height);
    }

    @Override
    public ArrayObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    /**
     * True as soon as any child adapter holds at least one item. False when no children exist yet,
     * for example before the first load finishes.
     */
    public boolean hasResults() {
        for (PaginatedAdapterFragment fragment : fragments) {
            if (fragment.getAdapter().size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the startActivityForResult call in the speech callback. Passing
        // true submits the recognized text, which leads to onQueryTextSubmit.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These collections and resultsAdapter must exist before initLoader, since onLoadFinished
        // writes to all of them.
        clickListenerSelectors = new HashMap<>();
        fragments = new HashSet<>();
        Bundle args = getArguments();
        // Arguments are required and must hold a List of FilterContext under KEY_CONTEXTS. The
        // generic cast is unchecked, so a wrong element type fails only when the list is iterated.
        filterContexts = (List<FilterContext>) args.getSerializable(KEY_CONTEXTS);
        setTitle(args.getString(KEY_TITLE, ""));
        resultsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new RowItemClickListener());
        // The speech callback is installed only when RECORD_AUDIO is not granted. Voice input then
        // goes through an external recognizer activity, whose result comes back in
        // onActivityResult.
        if (! AndroidUtil.hasPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO)) {
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    // Nothing is started unless the fragment is resumed; a device without a
                    // recognizer activity only logs an error.
                    if (! isResumed()) {
                        return;
                    }
                    try {
                        startActivityForResult(getRecognizerIntent(), 0);
                    }
                    catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }
        // Loader id 0 is the one onCreateLoader builds and the only one onLoadFinished accepts.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public HalLoader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:

                // GETs the service root with the no-op transform, then follows the link named
                // xrtv: plus the hal_media string. The resulting response is where onLoadFinished
                // looks for the query-form link.
                HalRequest halRequest = HalRequest.<ReadableRepresentation>builder()
                        .method(HalRequest.Method.GET)
                        .path(HttpClientHelper.getServiceUrl(getActivity()))
                        .transform(Transform.TRANSFORM_NOOP)
                        .then(HalRequest.thenOpenLinkByName("xrtv:" + getString(R.string.hal_media)))
                        .build();
                return halRequest.toLoader(getActivity());

            default:
                break;
        }
        // Any other id yields no loader.
        return null;
    }

    @Override
    public void onLoaderReset(Loader<HalResponse> loader) {
        switch (loader.getId()) {
            default:
                // Stub
                break;
        }
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Returning false and doing no work means results change only on submit, not while typing.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Each child keeps its own context and only gains the query via buildUpon. With no
        // children yet, a submit does nothing.
        for (PaginatedAdapterFragment fragment : fragments) {
            FilterContext filterContext = fragment.getFilterContext();
            fragment.reloadWithContext(filterContext.buildUpon().query(query).build());
        }
        return false;
    }

    @Override
    public void onStop() {
        // Pairs with the attach in onStart.
        backgroundManager.release();
        super.onStop();
    }

    private class RowItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder viewHolder,
                                  Object item,
                                  RowPresenter.ViewHolder rowViewHolder,
                                  Row row) {
            // Rows that are not ListRows, and rows whose adapter is not in the map, are ignored.
            // The adapter finds the selector of the child that built the row.
            if (row instanceof ListRow) {
               ObjectAdapter adapter = ((ListRow) row).getAdapter();
               ClickListenerSelector selector = clickListenerSelectors.get(adapter);
               if (selector != null) {
                   selector.onItemClicked(viewHolder, item, rowViewHolder, row);
               }
            }
        }
    }
}
