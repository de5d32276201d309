/*
 * Loads the user's subscriptions from the HAL service and lists them in a vertical RecyclerView.
 * onCreate prepares an image fetcher sized to the channel image height. init, called by the host
 * activity, starts an RRAsyncHALContentTask on the thread pool. When that task reports back
 * through onAsyncHALContentTaskDone, the adapter it built becomes the list's adapter and routes
 * clicks to this fragment. onCreateView attaches whatever adapter is already held, which is null
 * on first creation, so the list fills only after the task finishes.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.SubscriptionRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

public class SubscriptionFragment extends DataAccessFragment implements View.OnClickListener {
    public RecyclerView recyclerView;
    public SubscriptionRVAdapter adapter;
    public LinearLayoutManager layoutManager;

    /**
     * Height in pixels from the channel_image_height dimension resource, passed to the image
     * fetcher.
     */
    public int imageHeight;
    public ImageFetcher imageFetcher;

    public SubscriptionFragment() {
    }

    public static SubscriptionFragment newInstance() {
        SubscriptionFragment f = new SubscriptionFragment();
        f.setArguments(new Bundle());

        return f;
    }

    /**
     * The task builds a SubscriptionRVAdapter from the list transform for Subscription and uses
     * the platform's simple_list_item_multiple_choice row layout. It reports back with the id
     * async_task_media_base, which onAsyncHALContentTaskDone checks for. The service URL is passed
     * together with two HAL string resources as task parameters.
     */
    public void getMediaData() {
        RRAsyncHALContentTask<SubscriptionRVAdapter> mediaTask =
                new RRAsyncHALContentTask<>(SubscriptionRVAdapter.class,
                        this,
                        new MediaLayoutSelector(android.R.layout.simple_list_item_multiple_choice),
                        new HalResourceTransformFactory(getActivity()).getListTransformForClass(Subscription.class),
                        R.id.async_task_media_base);
        // Set before executing, so the task already has it when it runs.
        mediaTask.setImageFetcher(imageFetcher);
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        mediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(getActivity()),
                getString(R.string.hal_subscriptions), getString(R.string.hal_favorite_schedule_subscriptions));
    }

    @Override
    public void init() {
        getMediaData();
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int id, ReadableRepresentationAdapter halRRAdapter, HalResponse<ReadableRepresentation> halResp) {
        super.onAsyncHALContentTaskDone(id, halRRAdapter, halResp);

        // Set adapter to the list
        if (id == R.id.async_task_media_base) {
            // The cast holds because getMediaData creates this task with
            // SubscriptionRVAdapter.class.
            adapter = (SubscriptionRVAdapter) halRRAdapter;
            adapter.setOnClickListener(this);
            // Relies on onCreateView having run already, since recyclerView is null before that.
            recyclerView.setAdapter(adapter);
        }

        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageHeight = getResources().getDimensionPixelSize(R.dimen.channel_image_height);
        imageFetcher = ImageFetcherHelper.INSTANCE.getImageFetcher(getActivity(), 0, imageHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_rv_subscription_list, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.subscription_list);
        // With auto-measure on, the RecyclerView can size itself from its children when the layout
        // does not fix its size.
        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Tells the view that adapter changes do not change its own size, so it need not re-lay
        // itself out when items change.
        recyclerView.setHasFixedSize(true);

        // Set adapter to the list
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows on returning to the screen; adapter is null until the first load
        // completes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
