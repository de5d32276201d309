/*
 * Shows one or more media items in a swipeable pager and handles playback, trailer and PIN- or
 * voucher-based rental for the item on screen. onCreate reads the launching extras, builds the
 * pager and starts a HAL load; onAsyncHALContentTaskDone routes each result by task ID into the
 * adapter or into purchase error handling. A buy click fetches the purchase form (task 2), opens
 * the PIN dialog, and posts it as task 4 through sendPurchaseForm. That call stores the open
 * dialog in the companion mPurchaseDialog, so that a 201 result can dismiss it. Every purchase
 * result, success or failure, reloads the media from the saved links.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.viewpager.widget.ViewPager

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.radio.dialogs.CancelDialogListener
import fi.lanrovia.hbx.api.client.ui.radio.dialogs.VoucherApplyListener
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.MediaCollectionPagerAdapter
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.Product
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.PurchaseIntentForm
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

import java.net.HttpURLConnection

class MovieDetailActivity : DataAccessActivity(), MediaDetailFragment.MediaDetailControlsCallbacks {
    private var mediaAdapter: MediaCollectionPagerAdapter? = null
    private lateinit var mViewPager: ViewPager
    private var mContainer: ViewGroup? = null
    private var mThumbnailWidth = 0
    private var mThumbnailHeight = 0
    /**
     * Pager position to select once a pagination load (task 0) fills the adapter.
     */
    private var mMediaId = 0
    /**
     * Both links are kept after onCreate so the purchase result handler can call loadMedia again
     * with the same arguments.
     */
    private var mItemLink: String? = null
    private var mPaginationLink: String? = null
    private var mPaused = false
    /**
     * Copy of the last configuration that had an orientation change, used as the baseline for diff
     * in onConfigurationChanged.
     */
    private var mLastConfiguration: Configuration? = null
    internal lateinit var mBackdropImageFetcher: ImageFetcher
    internal lateinit var mImageFetcher: ImageFetcher
    /**
     * Requires media.products to have at least one element, since the message shows the price of
     * products[0].
     */
    private fun showVoucherDialog(activity: MovieDetailActivity, media: VodMedia, form: PurchaseIntentForm) {
        val builder = AlertDialog.Builder(activity, R.style.AuraAlertDialog)
        builder.setTitle(StringService.getText(activity, R.string.title_voucher_dialog))
        builder.setMessage(StringService.getText(activity, R.string.title_sub_voucher_dialog) + "\n" + (media.products[0] as Product).getFormattedPrice())
        val text = AppCompatEditText(ContextThemeWrapper(activity, R.style.AuraAlertDialog))
        text.inputType = InputType.TYPE_CLASS_TEXT
        text.hint = activity.getString(R.string.title_voucher_dialog)
        builder.setView(text)
        // The positive button gets a null listener here and a real one after show(), so that a
        // click runs VoucherApplyListener without the builder closing the dialog.
        builder.setPositiveButton(StringService.getText(activity, R.string.general_rent_vod), null)
        builder.setNegativeButton(StringService.getText(activity, R.string.general_cancel), CancelDialogListener.INSTANCE)
        val d = builder.show()
        val view = d.findViewById<View>(android.R.id.custom)
        val dialogView = view as? View
        if (dialogView != null) dialogView.setPadding(activity.resources.getDimensionPixelSize(R.dimen.alert_dialog_text_padding), 0, activity.resources.getDimensionPixelSize(R.dimen.alert_dialog_text_padding), 0)
        // getButton only returns the button after the dialog has been shown, which is why this
        // follows builder.show().
        val positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener(VoucherApplyListener(activity, text, form, d))
    }

    // Activity is listener for media detail fragment
    override fun onMediaControlsClick(v: View, media: Media) {
        // Watch and trailer act on the page currently shown in the pager rather than on the media
        // argument; with no adapter or a non-VodMedia page, no button does anything.
        val vodMedia = if (mediaAdapter != null)
            mediaAdapter!!.getItemMedia(mViewPager!!.getCurrentItem()) as? VodMedia
        else
            null
        if (vodMedia != null) {
            if (v.getId() == com.umee.tv.R.id.button_watch) {
                playbackStarter!!.createPlaybackIntent(vodMedia, R.id.async_task_create_playback_session)
            } else if (v.getId() == R.id.button_watch_trailer) {
                playbackStarter!!.createTrailerPlaybackIntent(vodMedia, R.id.async_task_create_trailer_playback_session)
            } else if (v.getId() == R.id.button_buy) {
                if (media is VodMedia) {
                    val vodMedia2 = media
                    // Task ID 2 is handled entirely in this onPostExecute and is not matched in
                    // onAsyncHALContentTaskDone; super.onPostExecute is only reached when a
                    // representation arrived.
                    object : AsyncHALContentTask(context, 2) {
                        override fun onPostExecute(result: Void?) {
                            val taskRR = taskRR
                            if (taskRR != null) {
                                val form = PurchaseIntentForm(taskRR)
                                super.onPostExecute(result)
                                showNumberDialog(vodMedia2, form)
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vodMedia2.purchaseFormLink?.href)
                } else {
                    Log.w(TAG, "Invalid object type: " + media.javaClass)
                }
            }
        }
    }

    /**
     * A pagination link wins over an item link: it loads the whole collection as task 0, otherwise
     * the single item loads as task 1; with neither link nothing is loaded.
     */
    private fun loadMedia(itemLink: String?, paginationLink: String?) {
        if (paginationLink != null) {
            AsyncHALContentTask(this as Context, 0)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paginationLink)
        } else if (itemLink != null) {
            AsyncHALContentTask(this as Context, 1)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemLink)
        }
    }

    override fun initData() {}
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        val rr = response.body
        // Returns false without touching the UI when the body is empty or the activity is going
        // away; every handled case returns true.
        if (rr == null || isFinishing || isDestroyed) return false
        when (taskID) {
            0 -> {
                // A filter term "group" means the page lists buckets, so items are taken from the
                // bucket relation instead of the item relation.
                if (MediaQueryFilter(rr).hasTerm("group")) {
                    mediaAdapter?.setMediaItems(rr.getResourcesByRel(getString(R.string.xrtv_media_bucket)))
                } else {
                    mediaAdapter?.setMediaItems(rr.getResourcesByRel(getString(R.string.xrtv_media_item)))
                }
                mediaAdapter?.notifyDataSetChanged()
                // Selection happens after notifyDataSetChanged so that position mMediaId exists in
                // the adapter.
                mViewPager!!.setCurrentItem(mMediaId)
            }
            1 -> if (mediaAdapter != null) {
                val media = HalObjectInstantiator.getObjectFromReadableRepresentation<Media>(rr)
                // The single loaded item is passed with the adapter's current count as its
                // position.
                mediaAdapter!!.setInitialObject(media, mediaAdapter!!.count)
                mediaAdapter!!.notifyDataSetChanged()
            }
            // Task 4 is the PIN purchase posted from showNumberDialog; success is only an HTTP 201
            // from the last request of that task.
            R.id.async_task_purchase_form_submit, 4 -> {
                val lastGetTask = getTaskObjectForId(taskID)
                val responseCode = lastGetTask?.lastResponseCode
                if (responseCode == null || responseCode != HttpURLConnection.HTTP_CREATED) {
                    // Fallback message for unknown IDs; it is replaced below with a PIN- or
                    // voucher-specific one.
                    var errorMessage = getString(R.string.login_invalid_username_or_password)
                    if (4 == taskID) {
                        errorMessage = getString(R.string.error_wrong_pin_code)
                    } else if (R.id.async_task_purchase_form_submit == taskID) {
                        errorMessage = getString(R.string.error_invalid_voucher_code)
                    }
                    // For any code other than 400 the server's "message" overrides the fallback
                    // when present, and a toast is always shown; for 400 a toast appears only if
                    // the server message can be read.
                    if (responseCode == null || responseCode != HttpURLConnection.HTTP_BAD_REQUEST) {
                        try {
                            val logref = rr.getValue("logref") as? String
                            errorMessage = rr.getValue("message") as String
                        } catch (e: RepresentationException) {
                            Log.w(TAG, "Representation exception: " + e.message)
                        }
                        Toast.makeText(this@MovieDetailActivity, errorMessage, Toast.LENGTH_LONG).show()
                    } else {
                        try {
                            val logref = rr.getValue("logref") as? String
                            val message = rr.getValue("message") as String
                            Toast.makeText(this@MovieDetailActivity, message, Toast.LENGTH_LONG).show()
                        } catch (e: RepresentationException) {
                            Log.w(TAG, "Representation exception: " + e.message)
                        }
                    }
                } else {
                    // The dialog is only dismissed on success, so after an error the user can
                    // correct the code in the same dialog.
                    if (mPurchaseDialog != null) mPurchaseDialog!!.dismiss()
                }
                // Reloads the collection or item so the pages reflect the new purchase state.
                loadMedia(mItemLink, mPaginationLink)
            }
        }
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The diff is taken against the saved copy because newConfig alone cannot tell which
        // fields changed.
        val diff = newConfig.diff(mLastConfiguration)
        super.onConfigurationChanged(newConfig)
        // Only an orientation change refreshes the baseline and redraws the pages; other changes
        // leave mLastConfiguration as it was.
        if (diff and ActivityInfo.CONFIG_ORIENTATION != 0) {
            mLastConfiguration = Configuration(newConfig)
            mediaAdapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate; when the detail is shown as a dialog rather than full
        // screen, a touch outside closes it.
        if (!getResources().getBoolean(R.bool.detail_dialog_as_full_activity)) {
            setFinishOnTouchOutside(true)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_detail)
        mLastConfiguration = Configuration(resources.configuration)
        mContainer = findViewById(R.id.container_frame)
        mThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width)
        // Thumbnails use a 4:5 width-to-height ratio, e.g. a 200 px width gives a height of 250
        // px.
        mThumbnailHeight = (mThumbnailWidth * 1.25f).toInt()
        mImageFetcher = ImageFetcherHelper.getImageFetcher(this, mThumbnailWidth, mThumbnailHeight)
        // The backdrop fetcher starts with no size; onMeasure sets its width once the pages have
        // been measured.
        mBackdropImageFetcher = ImageFetcherHelper.getImageFetcher(this, 0, 0)
        mediaAdapter = MediaCollectionPagerAdapter(supportFragmentManager, this, null, mImageFetcher, mBackdropImageFetcher)
        mViewPager = object : ViewPager(this) {
            // Measures every attached page with unbounded height and then fixes the pager at the
            // tallest one, e.g. pages 400 and 520 px tall give an exact height of 520; with no
            // children the height is 0.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Size the pager to its tallest page
                var height = 0
                var width = 0
                val childCount = childCount
                for (i in 0 until childCount) {
                    val child: View = getChildAt(i)
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                    if (child.measuredHeight > height) {
                        height = child.measuredHeight
                    }
                    if (child.measuredWidth > width) {
                        width = child.measuredWidth
                    }
                }
                // Backdrops are requested at the widest page width, with height 0.
                mBackdropImageFetcher.setImageSize(width, 0)
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            }
        }
        mViewPager.setId(com.umee.tv.R.id.pager)
        mViewPager!!.setAdapter(mediaAdapter)
        // Position 0 is only a start value; the task 0 result moves the pager to mMediaId.
        mViewPager!!.setCurrentItem(0)
        mContainer?.addView(mViewPager)

        val intent = this.intent
        val extras = intent.extras
        if (extras != null) {
            mPaginationLink = extras.getString(ARG_ITEM_PAGINATION_LINK)
            mItemLink = extras.getString(ARG_ITEM_LINK)
            mMediaId = extras.getInt(ARG_ITEM_ID)
            // A missing int extra reads as 0, so mMediaId defaults to the first page.
            val mediaTotalCount = extras.getInt(ARG_ITEM_TOTAL_COUNT)
            loadMedia(mItemLink, mPaginationLink)
        }
        val actionBar = supportActionBar
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == android.R.id.home) {
            // Leaving through the Up button reports the activity as cancelled to its caller.
            setResult(Activity.RESULT_CANCELED)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        mPaused = true
    }

    override fun onResume() {
        super.onResume()
        // mPaused records whether onPause ran since the last resume; onResume only clears it.
        if (mPaused) {
            mPaused = false
        }
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onStop() {
        super.onStop()

    }

    /**
     * The dialog is kept in the companion field so the result handler, which only receives a task
     * ID, can dismiss it on success.
     */
    fun sendPurchaseForm(dialog: DialogInterface, form: PurchaseIntentForm, submitTaskID: Int) {
        PostFormAsyncHalContentTask(this as Context, submitTaskID)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, form)
        mPurchaseDialog = dialog
    }

    fun showNumberDialog(vodMedia: VodMedia, purchaseForm: PurchaseIntentForm) {
        val finalVodMedia = vodMedia
        val builder = AlertDialog.Builder(this, R.style.AuraAlertDialog)
        builder.setTitle(StringService.getText(this, R.string.title_pin_dialog))
        // The price shown is that of products[0], matching selectedProduct = 0 set on submit.
        builder.setMessage(StringService.getText(this, R.string.title_sub_purchase_dialog) + "\n" + (finalVodMedia.products[0] as Product).getFormattedPrice())
        val text = AppCompatEditText(ContextThemeWrapper(this, R.style.AuraAlertDialogInput))
        // Numeric input with the password variation hides the PIN digits.
        text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        text.hint = getString(R.string.title_pin_dialog)
        builder.setView(text)
        builder.setPositiveButton(StringService.getText(this@MovieDetailActivity, R.string.general_rent_vod), null)
        builder.setNegativeButton(StringService.getText(this@MovieDetailActivity, R.string.general_cancel)) { dialog, _ -> dialog.cancel() }
        // The voucher button only appears when the fetched form offers a voucher; it closes this
        // dialog and reuses the same form in showVoucherDialog.
        if (purchaseForm.hasVoucher()) {
            builder.setNeutralButton(StringService.getText(this, R.string.general_use_voucher), object : DialogInterface.OnClickListener {
                override fun onClick(aDialog: DialogInterface, `val`: Int) {
                    aDialog.cancel()
                    showVoucherDialog(this@MovieDetailActivity, finalVodMedia, purchaseForm)
                }
            })
        }
        val d = builder.show()
        val view = d.findViewById<View>(R.id.custom)
        val dialogView = view as? View
        if (dialogView != null) dialogView.setPadding(getResources().getDimensionPixelSize(R.dimen.alert_dialog_text_padding), 0, getResources().getDimensionPixelSize(R.dimen.alert_dialog_text_padding), 0)
        val positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE)
        // Replacing the click listener after show() keeps the dialog open, so an empty entry shows
        // a centred toast and the user can retry.
        positiveButton.setOnClickListener {
            val value = text.getText().toString()
            if (Strings.isNullOrEmpty(value)) {
                val toast = Toast.makeText(this@MovieDetailActivity, StringService.getText(context, R.string.error_wrong_pin_code), Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else {
                purchaseForm.setLockCode(value)
                purchaseForm.selectedProduct = 0
                sendPurchaseForm(d, purchaseForm, 4)
            }
        }
    }

    companion object {

        /**
         * Shared by every instance because it lives in the companion; it is set on each purchase
         * submit and read when the result arrives.
         */
        var mPurchaseDialog: DialogInterface? = null
        /**
         * Extra keys read in onCreate: item position, single-item link, collection link and total
         * count.
         */
        const val ARG_ITEM_ID = "media_item_id"
        const val ARG_ITEM_LINK = "media_item_link"
        const val ARG_ITEM_PAGINATION_LINK = "media_item_pagination_link"
        const val ARG_ITEM_TOTAL_COUNT = "media_item_total_count"
        val TAG: String = MovieDetailActivity::class.java
            .simpleName
    }
}
