/*
 * Fetches a HAL media listing on start or on search, shows it in a RecyclerView, and routes item
 * clicks either to a movie detail screen or to a collection listener. onStart or doSearchQuery
 * creates an RRAsyncHALContentTask, and each finished page comes back through
 * onAsyncHALContentTaskDone tagged 5 (start) or 2 (search). The first result for an empty adapter
 * installs the adapter plus an EndlessScrollListener bound to the current contentTask; later
 * results on that same adapter count as appended pages. A null adapter field is the shared signal
 * that the next response is a fresh first result, so search clears it before starting.
 */
package fi.lanrovia.hbx.api.client.ui.vod;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.SearchableRRFragment;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.client.util.SpaceDecoration;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener;

import java.util.Map;

/**
 * This content fragment displays media buckets and videos loaded from the API.
 */
public class MediaGroupGridFragment extends DataAccessFragment implements
        RRRecyclerViewAdapter.OnItemClickListener,
        SearchableRRFragment {

    public static final String TAG = MediaGroupGridFragment.class.getSimpleName();

    /**
     * Adapter taken from the first successful response; stays null until then and is reset by
     * doSearchQuery.
     */
    public VodMediaRVAdapter adapter;

    public ImageFetcher imageFetcher;

    public String baseUrl;

    /**
     * Thumbnail size in pixels from dimension resources, passed to the shared ImageFetcher.
     */
    public int thumbnailWidth, thumbnailHeight;

    public RecyclerView gridView;
    public RecyclerView.LayoutManager layoutManager;
    public TextView emptyView;

    public EndlessScrollListener scrollListener;

    /**
     * Created in onStart or doSearchQuery and also handed to the endless scroll listener.
     */
    public RRAsyncHALContentTask<VodMediaRVAdapter> contentTask = null;

    /**
     * Raw "query" value from the first tag 2 or 5 response body; never overwritten once set.
     */
    public Map query;

    /**
     * Link from the latest tag 2 or 5 response whose rel matches the xrtv_query_form string.
     */
    public Link queryLink;

    public MediaQueryFilter searchFilter;

    @Override
    public MediaQueryFilter getFilter() {
        return searchFilter;
    }

    @Override
    public Link getQueryLink() {
        return queryLink;
    }

    public interface CollectionOnClickListener {

        void onCollectionClick(MediaBucket bucket, boolean automaticClick);

    }

    public CollectionOnClickListener collectionOnClickListener;

    /**
     * Counts pages appended to the attached adapter since the last search; at 20, scroll listeners
     * are removed so no further pages are requested.
     */
    public int lastGridWidth = 0;
    public int loadCount = 0;

    public void setCollectionOnClickListener(CollectionOnClickListener collectionOnClickListener) {
        this.collectionOnClickListener = collectionOnClickListener;
    }

    public void setMediaSearchFilter(MediaQueryFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public static MediaGroupGridFragment newInstance(int layoutId, @NonNull String baseUrl) {
        MediaGroupGridFragment mediaUiFragment = new MediaGroupGridFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_layout", layoutId);
        args.putString("fragment_base_url", baseUrl);
        mediaUiFragment.setArguments(args);
        return mediaUiFragment;
    }

    /**
     * The filter goes into the field, not the arguments bundle, so only baseUrl and the layout id
     * are kept in the arguments.
     */
    public static MediaGroupGridFragment newInstance(int layoutId, @NonNull String baseUrl, MediaQueryFilter filter) {
        MediaGroupGridFragment mediaUiFragment = new MediaGroupGridFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_layout", layoutId);
        args.putString("fragment_base_url", baseUrl);
        mediaUiFragment.setMediaSearchFilter(filter);
        mediaUiFragment.setArguments(args);
        return mediaUiFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments is assumed non-null, which holds when the fragment comes from one of the
        // newInstance factories.
        baseUrl = args.getString("fragment_base_url");

        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);

        // Built here rather than in onCreateView so one fetcher serves the whole fragment life,
        // including recreated views.
        imageFetcher = ImageFetcherHelper.INSTANCE.getImageFetcher(getActivity(), thumbnailWidth, thumbnailHeight);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        int layoutId = getArguments().getInt("fragment_layout");

        View v = inflater.inflate(layoutId, container, false);

        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);

        gridView = (RecyclerView) v.findViewById(R.id.gridView);
        // Always a linear layout, so the GridLayoutManager branch below is not entered with this
        // manager.
        layoutManager = new LinearLayoutManager(getActivity());

        emptyView = (TextView) v.findViewById(android.R.id.empty);

        int spacing = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        SpaceDecoration spaceDecoration = new SpaceDecoration(spacing);

        gridView.addItemDecoration(spaceDecoration);

        if (layoutManager instanceof GridLayoutManager)
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (gridView.getWidth() != lastGridWidth) {
                        lastGridWidth = gridView.getWidth();

                        int width = thumbnailWidth + (2 * getResources().getDimensionPixelSize(R.dimen.vod_item_margin));

                        int spanCount = gridView.getWidth() / width;

                        ((GridLayoutManager) layoutManager).setSpanCount(spanCount);

                        layoutManager.requestLayout();
                    }
                }
            });

        gridView.setLayoutManager(layoutManager);

        return v;
    }

    @Override
    public void onMediaItemClick(View view, Media media, int position) {
        String name = media.getName();

        // Categories are skipped only when a collection listener exists; otherwise any VodMedia
        // opens the detail screen.
        if (collectionOnClickListener == null || !(media instanceof MediaCategory)) {
            if (media instanceof VodMedia) {
                int itemId = position;

                Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
                // The adapter position is sent as the item id; the resource href is what
                // identifies the media.
                intent.putExtra("media_item_id", itemId);
                intent.putExtra("media_item_link", media.getResourceHref());

                startActivity(intent);
            }
        }
    }

    @Override
    public void onBucketItemClick(View view, MediaBucket media, int position) {
        String name = media.getName();

        // Expects setCollectionOnClickListener to have been called. A null view marks the
        // automatic click made when a result holds exactly one bucket.
        collectionOnClickListener.onCollectionClick(media, view == null);
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int requestTag, ReadableRepresentationAdapter adapter, HalResponse<ReadableRepresentation> response) {
        // When the base class rejects the response, nothing here runs and false is returned.
        if (!super.onAsyncHALContentTaskDone(requestTag, adapter, response)) return false;

        ReadableRepresentation responseBody = response.getBody();

        // Tag 0 is treated as a required load: no body means the activity is closed after a
        // no-network toast. Other tags only log a warning.
        if (responseBody == null && requestTag == 0) {
            Toast.makeText(getActivity(), StringService.Companion.getText(getContext(), R.string.error_no_network_connection),
                    Toast.LENGTH_SHORT).show();

            getActivity().finish();

            return false;
        }
        else if (responseBody == null) {
            Log.w(TAG, StringService.Companion.getText(getActivity(), R.string.error_server_no_data));
            return false;
        }

        // Only responses from this fragment's own tasks (2 from search, 5 from start) update the
        // list; other tags fall through and return true.
        if (requestTag == 2 || requestTag == 5) {

            if (query == null) {
                query = (Map) responseBody.getValue("query");
            }

            queryLink = responseBody.getLinkByRel(getActivity().getString(R.string.xrtv_query_form));

            VodMediaRVAdapter mediaRVAdapter = (VodMediaRVAdapter) adapter;

            // Same adapter already attached means this response appended a page from the endless
            // scroll, so only a refresh and the page count are needed.
            if (mediaRVAdapter != null && gridView.getAdapter() == mediaRVAdapter) {
                mediaRVAdapter.notifyDataSetChanged();

                loadCount++;

                if (loadCount >= 20) {
                    gridView.clearOnScrollListeners();
                }
            }
            else if (this.adapter == null && mediaRVAdapter != null) {
                // It might be that there are no media items available. It could also be
                // that the user is not allowed to access the media items.
                // TODO: notify the user of either of these possibilities

                if (emptyView != null) {
                    // The empty view is shown only when the first result has zero items.
                    emptyView.setVisibility(mediaRVAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }

                this.adapter = mediaRVAdapter;

                // Drops listeners bound to an older task before binding a new one to contentTask.
                gridView.clearOnScrollListeners();

                // The endless scroll listener is tied to contentTask, which is created in onStart or
                // doSearchQuery.
                scrollListener = new EndlessScrollListener<>(contentTask, 10);

                gridView.addOnScrollListener(scrollListener);

                gridView.setAdapter(this.adapter);
                this.adapter.setOnClickListener(this);

                // With exactly one item, it is opened straight away. For example, a single
                // MediaBucket goes to onBucketItemClick with a null view, so the listener gets
                // automaticClick true.
                if (this.adapter.getItemCount() == 1) {
                    HalResource mediaResource = mediaRVAdapter.getItem(0);

                    if (mediaResource instanceof MediaBucket)
                        onBucketItemClick(null, (MediaBucket) mediaResource, 0);
                    else if (mediaResource instanceof Media)
                        onMediaItemClick(null, (Media) mediaResource, 0);
                }
            }
        }

        return true;
    }

    public void doSearchQuery(MediaQueryFilter searchFilter, String query) {
        MediaLayoutSelector layoutSelector = new MediaLayoutSelector()
                .addClassView(VodMedia.class, R.layout.media_list_item)
                .addClassView(MediaBucket.class, R.layout.media_list_item);

        // Tag 2 makes onAsyncHALContentTaskDone handle the result as a search page.
        RRAsyncHALContentTask task = new RRAsyncHALContentTask<>(VodMediaRVAdapter.class,
                this, layoutSelector, new BucketListTransform(getActivity()), 2);

        task.setImageFetcher(imageFetcher);

        // Copies the given filter and adds the text as a SHOULD term plus series grouping.
        MediaQueryFilter filter = new MediaQueryFilter(searchFilter)
                .addTerm(SearchTerm.of(query), Logic.SHOULD);

        filter.addTerm(GroupingTerm.SERIES);

        task.setFilter(filter);

        loadCount = 0;

        // Clearing listeners, the grid adapter and the adapter field together ensures the next
        // response takes the first-result branch and the grid does not show old items while
        // loading.
        gridView.clearOnScrollListeners();

        scrollListener = null;

        // To avoid stale data in the grid view.
        gridView.setAdapter(null);

        adapter = null;

        // Stored before execution so the new EndlessScrollListener built on the first response
        // pages this search and not the old task.
        contentTask = task;

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Returning to a started fragment reuses the loaded adapter without a new request.
        if (adapter != null) {
            gridView.setAdapter(this.adapter);
        }
        else if (searchFilter != null) {
            // Category layout is the default row; buckets and VOD media get their own rows. The
            // filter from newInstance or setMediaSearchFilter applies only here.
            contentTask = new RRAsyncHALContentTask<>(VodMediaRVAdapter.class,
                    this, new MediaLayoutSelector(R.layout.category_item)
                    .addClassView(MediaBucket.class, R.layout.media_list_item)
                    .addClassView(VodMedia.class, R.layout.vod_media_list_item)
                , new BucketListTransform(getContext()), 5);
            contentTask.setImageFetcher(imageFetcher);

            contentTask.setFilter(searchFilter);
            contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl);
        }
        else {
            // Without a filter, the same tag 5 request is made against baseUrl unfiltered.
            contentTask = new RRAsyncHALContentTask<>(VodMediaRVAdapter.class,
                    this, new MediaLayoutSelector(R.layout.category_item)
                    .addClassView(MediaBucket.class, R.layout.media_list_item)
                    .addClassView(VodMedia.class, R.layout.vod_media_list_item)
                    , new BucketListTransform(getContext()), 5);
            contentTask.setImageFetcher(imageFetcher);

            contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl);
        }
    }
}
