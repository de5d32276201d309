/*
 * Shows a RecyclerView of channel media, laid out as a grid or as a single column depending on the
 * arguments given to newInstance. onCreate reads those arguments. onCreateView inflates the item
 * layout as the RecyclerView itself and attaches the adapter, a swipe-dismiss touch listener and
 * an item-click listener, both of which are given this fragment. The adapter and an optional
 * paging task come in from outside through setContentAdapter and setLoadTask; both use
 * recyclerView, so they only work after onCreateView. The host activity must implement Callbacks,
 * which replaces the no-op EMPTY_CALLBACKS between onAttach and onDetach.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.listener.RecyclerItemClickListener;
import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener;
import fi.lanrovia.hbx.api.client.ui.radio.listeners.RadioDismissCallbacks;
import fi.lanrovia.hbx.api.client.ui.radio.listeners.RadioItemClickListener;
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener;

public class RadioFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = RadioFragment.class.getSimpleName();
	public final static String ARG_GRID_LAYOUT_MANAGER = "use_grid_layout_manager";
	public final static String ARG_ITEM_LAYOUT = "item_layout";
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	public ChannelMediaRVAdapter adapter;
	public RecyclerView recyclerView;
	public LinearLayoutManager layoutManager;
	/**
	 * Starts as ListView.INVALID_POSITION, which onSaveInstanceState treats as nothing to save.
	 */
	public int activatedPosition = ListView.INVALID_POSITION;
    /**
     * Layout resource id from ARG_ITEM_LAYOUT; its root must be a RecyclerView, because
     * onCreateView casts the inflated view to one.
     */
    public int itemLayout;
	public boolean useGridLayoutManager = false;

	/**
	 * No-op listener used while the fragment is detached, so calls through callbacks never need a
	 * null check.
	 */
	public static Callbacks EMPTY_CALLBACKS = new Callbacks() {
		@Override
		public void onItemSelected(Media m) {}
	};

	public Callbacks callbacks = EMPTY_CALLBACKS;

	public RadioFragment() {
	}

	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		void onItemSelected(Media m);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated root is the RecyclerView itself and is returned as the fragment's whole
		// view; attachToRoot is false because the fragment manager adds it to container.
		recyclerView = (RecyclerView)inflater.inflate(itemLayout, container,false);

		recyclerView.setHasFixedSize(true);

		if (useGridLayoutManager) {
			// The column count comes from the tabloid_columns integer resource, so it can change
			// with the configuration. GridLayoutManager extends LinearLayoutManager, which lets
			// either one go into the same field.
			layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.tabloid_columns));
		} else {
			layoutManager = new LinearLayoutManager(getActivity());
		}

		recyclerView.setLayoutManager(layoutManager);
		// adapter is still null here if setContentAdapter has not been called yet, and the list
		// stays empty until it is.
		recyclerView.setAdapter(adapter);

		SwipeDismissRecyclerViewTouchListener touchListener =
				new SwipeDismissRecyclerViewTouchListener(
						recyclerView,
                        new RadioDismissCallbacks(this));
		// Swipes go through the view's plain touch listener and taps through the item touch
		// listener, so the two handlers use separate hooks.
		recyclerView.setOnTouchListener(touchListener);
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RadioItemClickListener(this)));

		return recyclerView;
	}

	/**
	 * The only supported way to create the fragment: onCreate throws if the arguments bundle is
	 * missing.
	 */
	public static RadioFragment newInstance(boolean useGridLayoutManager, int itemLayout) {
		RadioFragment f = new RadioFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_GRID_LAYOUT_MANAGER, useGridLayoutManager);
		args.putInt(ARG_ITEM_LAYOUT, itemLayout);
		f.setArguments(args);

		return f;
	}

	/**
	 * Does nothing until an adapter has been set.
	 */
	public void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		callbacks = (Callbacks) activity;
	}

	@Override
	public void onClick(View v) {
		v.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments survive recreation, so reading them here restores the layout mode and item
		// layout after a configuration change too.
		if (getArguments() != null) {
			useGridLayoutManager = getArguments().getBoolean(ARG_GRID_LAYOUT_MANAGER);
			itemLayout = getArguments().getInt(ARG_ITEM_LAYOUT);
		}
		else {
			throw new IllegalStateException("Fragment needs to be initialized through the newInstance method");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		callbacks = EMPTY_CALLBACKS;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Must be called after onCreateView, because recyclerView is only assigned there.
	 */
	public void setContentAdapter(ChannelMediaRVAdapter adapter) {
		this.adapter = adapter;
		recyclerView.setAdapter(this.adapter);
	}

	/**
	 * Sets up endless scroll listener for the RecyclerView (if loadTask is null removes scroll listener)
	 * @param loadTask
	 */
	public void setLoadTask(RRAsyncHALContentTask<ChannelMediaRVAdapter> loadTask) {
		// A non-null task adds one more EndlessScrollListener on top of any already added; only a
		// null call removes them, and it clears every scroll listener on the view.
		if (loadTask != null) {
			recyclerView.addOnScrollListener(new EndlessScrollListener<>(loadTask, 5));
		}
		else {
			recyclerView.clearOnScrollListeners();
		}
	}

	/**
	 * Takes effect only at the next onCreateView, where the layout manager is chosen.
	 */
	public void setUseGridLayoutManager(boolean useGridLayoutManager) {
		this.useGridLayoutManager = useGridLayoutManager;
	}
}
