package fi.lanrovia.hbx.api.client.tv.view.main

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.PresenterSelector
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.google.common.base.Preconditions
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.adapter.PageAdapter
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalResponse

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PaginatedQueryFragment : Fragment(), LoaderManager.LoaderCallbacks<HalResponse<*>>, PageAdapter.Delegate {

    /** The adapter of this fragment */
    private lateinit var pageAdapter: PageAdapter
    private lateinit var handler: Handler
    private var delegate: Delegate? = null

    /**
     * The delegate interface for this adapter fragment. Defines all of the client code dependent actions
     * of the fragment.
     */
    interface Delegate {
        fun createPresenterSelector(): PresenterSelector
        fun createQuery(page: Int): HalLoader

        /** The amount of items to show on a single page */
        val pageSize: Int

        /** The maximum amount of items for this page */
        val maxItems: Int

        fun onPageLoaded(page: Int)
    }

    companion object {
        private val TAG = PaginatedQueryFragment::class.java.simpleName
    }

    /**
     * Executing pending transactions runs onCreate right away, so setDelegate must be called
     * before this or onCreate throws.
     */
    fun addTo(fragment: Fragment): PaginatedQueryFragment {
        Preconditions.checkNotNull(fragment)

        val fm = fragment.childFragmentManager
        fm.beginTransaction().add(this, null).commit()
        fm.executePendingTransactions()

        return this
    }

    val adapter: ObjectAdapter get() {
        return this.pageAdapter
    }

    /**
     * Clearing the markers lets the adapter request pages it has already asked for again.
     */
    fun invalidate() {
        handler.removeMessages(0)
        pageAdapter.invalidate()
    }

    /**
     * Always starts over from page 1 with an empty adapter.
     */
    fun load() {
        if (pageAdapter.size() > 0) {
            pageAdapter.clear()
        }

        // This will reset handler state. This way if we don't receive data back
        // when the fragment is removed the handler will not wait 5 seconds on
        // the lingering HalLoader
        handler.removeMessages(0)

        loadPage(1)
    }

    /**
     * Each requested page leaves a delayed what=0 message holding the page number as a marker for
     * 5 seconds. While it is queued, the same page is not requested again. Any page below 1 is
     * ignored.
     */
    override fun loadPage(page: Int) {
        if (page < 1) {
            return
        }

        // No need to query the same page twice
        if (handler.hasMessages(0, page)) {
            return
        }

        val args = Bundle()
        args.putInt("page", page)
        // Loader id 0 is reused for every page, so restarting it replaces the previous request and
        // only the latest page's result is delivered.
        LoaderManager.getInstance(this).restartLoader(0, args, this)

        val msg = Message.obtain()
        msg.what = 0
        msg.obj = page
        handler.sendMessageDelayed(msg, 5_000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = Handler()

        // The delegate supplies the page size and max items the adapter is built with, so it is
        // required here.
        val delegate = this.delegate
                ?: throw IllegalStateException("Delegate can not be null")

        val presenterSelector = delegate.createPresenterSelector()
        // The adapter keeps at most three pages cached.
        pageAdapter = PageAdapter.builder()
                .selector(presenterSelector)
                .cacheSize(3)
                .pageSize(delegate.pageSize)
                .maxItems(delegate.maxItems)
                .delegate(this)
                .loadingText(StringService.getText(activity, R.string.general_loading))
                .build()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<HalResponse<*>> {
        return when (id) {
            0 -> {
                val delegate = delegate
                        ?: throw IllegalStateException("Delegate was null in onCreateLoader")
                // Falls back to page 1 when no arguments were passed.
                val page = args?.getInt("page", 1) ?: 1
                delegate.createQuery(page)
            }
            else -> throw IllegalStateException("Only TASK_CONTENT is supported")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLoadFinished(loader: Loader<HalResponse<*>>, data: HalResponse<*>) {
        // Results from any loader other than id 0 are ignored.
        if (loader.id != 0) return

        @Suppress("UNCHECKED_CAST")
        val page = data.body as Page<*>? ?: return
        pageAdapter.pageLoaded(page)
        delegate!!.onPageLoaded(page.number)
    }

    override fun onLoaderReset(loader: Loader<HalResponse<*>>) {
        // Do nothing
    }

    fun removeFrom(fragment: Fragment): PaginatedQueryFragment {
        Preconditions.checkNotNull(fragment)

        val fm = fragment.childFragmentManager
        fm.beginTransaction().remove(this).commit()
        fm.executePendingTransactions()

        // Cleared after removal, so a later result would fail the non-null check in
        // onLoadFinished.
        delegate = null
        return this
    }

    fun setDelegate(delegate: Delegate): PaginatedQueryFragment {
        this.delegate = Preconditions.checkNotNull(delegate)
        return this
    }
}
