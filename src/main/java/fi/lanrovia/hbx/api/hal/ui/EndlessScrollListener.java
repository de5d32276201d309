/*
 * Pages a RecyclerView through a HAL resource. When the user scrolls near the end of the loaded
 * items, it follows the current representation's next link by starting a new RRAsyncHALContentTask
 * built from the finished one. The listener keeps only the newest task, so each page's task
 * becomes the base for the next. A new page is requested only after the previous task has reached
 * FINISHED.
 */
package fi.lanrovia.hbx.api.hal.ui;

import android.os.AsyncTask;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.umee.tv.R;

import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

public class EndlessScrollListener<T extends ReadableRepresentationAdapter> extends RecyclerView.OnScrollListener{

    public final String tag = EndlessScrollListener.class.getSimpleName();

    /**
     * Task whose representation supplies the next link; it is replaced by each page task started
     * below.
     */
    public RRAsyncHALContentTask<T> currentTask = null;

    public boolean loading = false;
    /**
     * How many items may remain past the first visible position before the next page is requested.
     */
    public int visibleThreshold = 5;

    public EndlessScrollListener(RRAsyncHALContentTask<T> currentTask) {
        this.currentTask = currentTask;
    }

    public EndlessScrollListener(RRAsyncHALContentTask<T> currentTask, int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
        this.currentTask = currentTask;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int visibleItemCount = view.getChildCount();
        int totalItemCount = view.getLayoutManager().getItemCount();
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();

        int firstVisibleItem;
        // LinearLayoutManager and its subclasses, such as GridLayoutManager, are the only layout
        // managers accepted; any other throws on the first scroll event.
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else {
            throw new IllegalStateException("Layout manager not supported" + layoutManager.getClass());
        }

        // Example: with 40 items loaded, 8 child views on screen, the first visible item at 27 and
        // a threshold of 5, the check is 32 <= 32, so the next page is requested.
        if (!loading &&
                currentTask.getStatus() == AsyncTask.Status.FINISHED &&
                ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {

            try {
                loading = true;

                ReadableRepresentation rr = currentTask.getTaskRR();

                // No task is started when the finished task has no representation or the
                // representation has no next link, which is how paging ends.
                if (rr != null && rr.getLinkByRel(currentTask.getContext().getString(R.string.hal_next)) != null ) {
                    String message = "Loading next page, total item loaded: " + totalItemCount + "( " + rr.getLinkByRel(currentTask.getContext().getString(R.string.hal_next) ) + " )";
                    RRAsyncHALContentTask<T> t = new RRAsyncHALContentTask<>(currentTask);
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, t.getContext().getString(R.string.hal_next));
                    currentTask = t;
                }

            } finally {
                loading = false;
            }
        }
    }
}
