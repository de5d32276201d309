/*
 * Shows one VOD item on a TV details screen and drives its playback, trailer and rental through a
 * chain of HAL loaders that all report back to this fragment. onCreate builds the row presenters
 * and starts the details loader from the activity's "mediaItem" extra. onLoadFinished then fills
 * the overview row, its actions and a metadata row, and fetches the purchase form when the item
 * links to one. Play, or a trailer that needs a session, POSTs for a playback session whose result
 * launches PlaybackActivity. Buy opens a PIN dialog whose result fills the purchase form and POSTs
 * it, and a 201 reply reloads the details, so every action path depends on vodMedia having been
 * loaded first.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.PlaybackSession
import fi.lanrovia.hbx.api.client.tv.presenter.RecommendedVodMediaPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.VodDescriptionPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.VodDetailsRowPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.VodLogoPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.VodMetadataRowPresenter
import fi.lanrovia.hbx.api.client.tv.view.dialog.PinDialogFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Product
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.PurchaseIntentForm
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory
import fi.lanrovia.hbx.api.hal.transform.Transform
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import java.net.HttpURLConnection

class VodDetailsFragment : AbstractDetailsFragment(), LoaderManager.LoaderCallbacks<HalResponse<*>> {
    /**
     * Holds the overview row at index 0 and the VodMedia metadata row at index 1; it is assigned
     * only when the "mediaItem" extra exists, so touching it otherwise throws.
     */
    private lateinit var rowsAdapter: ArrayObjectAdapter
    /**
     * Last item delivered by the details loader; null until then, yet every action and session
     * handler dereferences it with !!.
     */
    private var vodMedia: VodMedia? = null
    /**
     * Created once on the first successful details load and reused on reloads, so its actions
     * adapter and image carry over.
     */
    private var detailsRow: DetailsOverviewRow? = null
    /**
     * Keyed by action id converted to Int, so set and clear replace or remove one button in a
     * fixed slot without disturbing the others.
     */
    private var actionsAdapter: SparseArrayObjectAdapter? = null
    /**
     * Set by the purchase-form loader, completed in onActivityResult and sent as the body of the
     * purchase POST.
     */
    private var purchaseForm: PurchaseIntentForm? = null
    /**
     * First product of vodMedia, set only when the purchase form offers options; supplies the Buy
     * label and the PIN dialog text.
     */
    private var product: Product? = null
    private var transformFactory: GenericTransformFactory? = null

    /**
     * Routes overview-row button clicks by Action id; the three ids match the slots filled in
     * onLoadFinished, and any other id is ignored.
     */
    inner class VodActionListener : OnActionClickedListener {
        override fun onActionClicked(action: Action) {
            when (action.id) {
                PLAY -> {
                    val args = Bundle()
                    // PLAY exists only when the item hasVideo(). The session URI travels in the
                    // args, and restartLoader drops any earlier session request so each click
                    // posts anew.
                    args.putString("sessionUri", vodMedia!!.playbackLink!!.href)
                    LoaderManager.getInstance(this@VodDetailsFragment).restartLoader(
                        LOADER_START_SESSION,
                        args,
                        this@VodDetailsFragment
                    )
                }

                WATCH_TRAILER -> {
                    // A trailer that needs no session plays its link directly; otherwise it goes
                    // through the same session POST as Play, under its own loader id.
                    if (!vodMedia!!.trailerRequireSession()) {
                        val intent = Intent(activity, PlaybackActivity::class.java)
                        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                        intent.putExtra("stream_uri", vodMedia!!.trailerLink!!.href)
                        // The title gets the localized watch-trailer label appended in
                        // parentheses, the same format the session-based trailer branch uses.
                        intent.putExtra(
                            "stream_title",
                            vodMedia!!.title + " (" + StringService.getText(
                                activity,
                                R.string.general_watch_trailer
                            ) + ")"
                        )
                        intent.putExtra("stream_poster", vodMedia!!.posterHref)
                        intent.putExtra(
                            "stream_description",
                            vodMedia!!.getShortDescription(resources.getBoolean(R.bool.vod_show_only_description))
                        )
                        intent.putExtra("primary-info", vodMedia!!.director)
                        intent.putExtra("secondary-info", vodMedia!!.yearString)
                        // NEW_TASK with CLEAR_TOP reuses an existing PlaybackActivity in the task
                        // rather than stacking a second player on top of it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        activity!!.startActivity(intent)
                    } else {
                        val args = Bundle()
                        args.putString("sessionUri", vodMedia!!.trailerLink!!.href)
                        LoaderManager.getInstance(this@VodDetailsFragment).restartLoader(
                            LOADER_START_TRAILER_SESSION,
                            args,
                            this@VodDetailsFragment
                        )
                    }
                }

                // BUY is only shown after the purchase form returned options, which is what sets
                // purchaseForm and product for the dialog.
                BUY -> showPinDialog()
            }
        }
    }

    /**
     * Sets up the presenters and starts the first load. Without the "mediaItem" extra nothing is
     * built and no loader starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transformFactory = GenericTransformFactory(requireActivity())
        val mediaItem = requireActivity().intent.getStringExtra("mediaItem")
        if (mediaItem != null) {
            val detailsPresenter =
                VodDetailsRowPresenter(VodDescriptionPresenter(), VodLogoPresenter())
            detailsPresenter.backgroundColor =
                ContextCompat.getColor(requireActivity(), R.color.tv_details_background)
            detailsPresenter.actionsBackgroundColor =
                ContextCompat.getColor(requireActivity(), R.color.tv_details_actions_background)
            // The overview row starts half-expanded.
            detailsPresenter.initialState = FullWidthDetailsOverviewRowPresenter.STATE_HALF

            // Hook up transition element.
            val fw = FullWidthDetailsOverviewSharedElementHelper()
            fw.setSharedElementEnterTransition(activity, "hero")
            detailsPresenter.setListener(fw)
            // The entrance transition is postponed here and resumed by startEntranceTransition
            // once the poster has loaded or failed in onLoadFinished.
            detailsPresenter.isParticipatingEntranceTransition = false
            prepareEntranceTransition()

            detailsPresenter.onActionClickedListener = VodActionListener()

            // Add the presenters to the row classes.
            val presenterSelector = ClassPresenterSelector()
            // The selector picks a presenter by the class of each row: the overview row gets the
            // details presenter, and the VodMedia object added at index 1 gets the metadata
            // presenter.
            presenterSelector.addClassPresenter(DetailsOverviewRow::class.java, detailsPresenter)
            presenterSelector.addClassPresenter(VodMedia::class.java, VodMetadataRowPresenter())

            // Create adapter to hold the rows.
            rowsAdapter = ArrayObjectAdapter(presenterSelector)
            adapter = rowsAdapter

            // Load the selected VOD item.
            val startLoaderArgs = Bundle()
            startLoaderArgs.putString("mediaItem", mediaItem)
            // restartLoader, not initLoader, so a recreated fragment fetches the item again
            // instead of reusing an earlier result.
            LoaderManager.getInstance(this).restartLoader(LOADER_DETAILS, startLoaderArgs, this)
        }
    }

    /**
     * Builds a HalRequest per loader id. The session and purchase loaders read fields that earlier
     * loads must already have set.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<HalResponse<*>> {
        return when (id) {
            LOADER_DETAILS -> {
                // Throws if the args or the href are missing, which cannot happen through onCreate
                // since it checks the extra first.
                val href = checkNotNull(args!!.getString("mediaItem"))
                HalRequest.builder<VodMedia>()
                    .method(HalRequest.Method.GET)
                    .path(href)
                    .transform(HalResourceTransformFactory(requireActivity()).getTransformForClass(VodMedia::class.java))
                    .build()
                    .toLoader(activity) as Loader<HalResponse<*>>
            }
            // Both session loaders POST to the URI from the args; the only difference between them
            // is the title they give PlaybackActivity in onLoadFinished.
            LOADER_START_SESSION, LOADER_START_TRAILER_SESSION -> {
                requireNotNull(args) { "No args provided." }
                val loader = HalRequest.builder<PlaybackSession>()
                    .method(HalRequest.Method.POST)
                    .path(args.getString("sessionUri"))
                    .transform(transformFactory!!.getTransformForClass(PlaybackSession::class.java))
                    .build()
                    .toLoader(activity) as AsyncTaskLoader<HalResponse<*>>
                // Keeps at least 1000 ms between one load finishing and the next starting, so
                // content changes cannot re-trigger the session POST more than once a second.
                loader.setUpdateThrottle(1000)
                loader
            }
            LOADER_PURCHASE_FORM -> {
                // Reads the link from vodMedia when the loader is created; onLoadFinished starts
                // this loader only when that link is non-null.
                HalRequest.builder<PurchaseIntentForm>()
                    .method(HalRequest.Method.GET)
                    .path(vodMedia!!.purchaseFormLink!!.href)
                    .transform(transformFactory!!.getTransformForClass(PurchaseIntentForm::class.java))
                    .build()
                    .toLoader(activity) as Loader<HalResponse<*>>
            }
            LOADER_PURCHASE_PROCESS -> {
                // Sends the filled purchaseForm as the body. The no-op transform leaves the reply
                // unparsed, because only its response code and error message are read.
                HalRequest.builder<ReadableRepresentation>()
                    .method(HalRequest.Method.POST)
                    .body(purchaseForm)
                    .transform(Transform.TRANSFORM_NOOP)
                    .build()
                    .toLoader(activity) as Loader<HalResponse<*>>
            }
            else -> throw IllegalArgumentException("No loader with id $id specified.")
        }
    }

    /**
     * Handles each loader's result by id. A null response is dropped silently, so a failed request
     * leaves the screen unchanged.
     */
    override fun onLoadFinished(loader: Loader<HalResponse<*>>, data: HalResponse<*>?) {
        if (data == null) {
            return
        }
        when (loader.id) {
            LOADER_DETAILS -> {
                // A null body makes vodMedia null and skips the rest, but the background is
                // updated before that check.
                vodMedia = data.body as VodMedia?
                updateBackground(RecommendedVodMediaPresenter.IMAGE_SELECTOR.apply(vodMedia))
                val media = vodMedia
                if (media != null) { // Show details only when actual details exist
                    // Setup row to show details.
                    if (detailsRow == null) {
                        detailsRow = DetailsOverviewRow(media)
                        if (actionsAdapter == null) {
                            actionsAdapter = SparseArrayObjectAdapter()
                        }
                        detailsRow!!.actionsAdapter = actionsAdapter
                        rowsAdapter.add(detailsRow)
                    }
                    // Play and trailer buttons are set or cleared on every load, so a reload after
                    // a purchase shows the item's new state.
                    if (media.hasVideo()) {
                        actionsAdapter!!.set(
                            PLAY.toInt(),
                            Action(PLAY, StringService.getText(activity, R.string.movie_play))
                        )
                    } else {
                        actionsAdapter!!.clear(PLAY.toInt())
                    }
                    if (media.hasTrailer()) {
                        actionsAdapter!!.set(
                            WATCH_TRAILER.toInt(),
                            Action(
                                WATCH_TRAILER,
                                StringService.getText(activity, R.string.general_watch_trailer)
                            )
                        )
                    } else {
                        actionsAdapter!!.clear(WATCH_TRAILER.toInt())
                    }
                    // Buy is always cleared on reload and comes back only if the purchase-form
                    // loader again returns options.
                    actionsAdapter!!.clear(BUY.toInt())

                    // Fetch purchase form if vod has a purchase form link.
                    if (media.purchaseFormLink != null) {
                        LoaderManager.getInstance(this)
                            .restartLoader(LOADER_PURCHASE_FORM, null, this)
                    }

                    // Get poster thru glide.
                    val posterHref = media.posterHref
                    if (posterHref != null) {
                        // The poster is requested at the card width in pixels; for a 300 px
                        // dimension the URI gains "?width=300" (or "&width=300" if it already has
                        // a query).
                        val centerCrop = resources.getDimensionPixelSize(R.dimen.tv_vod_card_width)
                        val posterUri =
                            Uri.parse(posterHref).buildUpon().appendQueryParameter("width", centerCrop.toString())
                                .build()
                        Glide.with(requireContext()).load(posterUri.toString()).asBitmap().centerCrop().dontAnimate()
                            .error(R.drawable.tv_vod_placeholder)
                            .into(object : SimpleTarget<Bitmap?>() {
                                // Success and failure both resume the postponed entrance
                                // transition, so the screen appears whether or not the poster
                                // loads.
                                override fun onResourceReady(
                                    resource: Bitmap?,
                                    glideAnimation: GlideAnimation<in Bitmap?>?
                                ) {
                                    detailsRow!!.setImageBitmap(
                                        activity!!,
                                        resource
                                    )
                                    startEntranceTransition()
                                }

                                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                                    detailsRow!!.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            activity!!,
                                            R.drawable.tv_vod_placeholder
                                        )
                                    )
                                    startEntranceTransition()
                                }
                            })
                    } else {
                        // Without a poster link the placeholder is shown and the transition
                        // resumes at once.
                        detailsRow!!.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireActivity(),
                                R.drawable.tv_vod_placeholder
                            )
                        )
                        startEntranceTransition()
                    }
                    // Size 1 means only the overview row exists, as on the first load, so the
                    // metadata row is added; on a reload it replaces the old one at index 1.
                    if (rowsAdapter.size() == 1) {
                        rowsAdapter.add(1, media)
                    } else if (rowsAdapter.size() > 1) {
                        rowsAdapter.replace(1, media)
                    }
                }
            }
            LOADER_PURCHASE_FORM -> {
                // A missing form body leaves no Buy action.
                if (data.body == null) {
                    return
                }
                purchaseForm = data.body as PurchaseIntentForm
                // An empty options list hides Buy, but a null list passes this check and Buy is
                // still offered.
                if (purchaseForm!!.productOptions?.isEmpty() == true) {
                    return
                }
                // The product comes from vodMedia rather than from the form; an empty products
                // list throws here.
                product = vodMedia!!.products[0] as Product
                actionsAdapter!!.set(
                    BUY.toInt(),
                    Action(
                        BUY,
                        product!!.getProductName(
                            requireActivity(),
                            R.string.general_rent_vod
                        ),
                        product!!.getFormattedPrice()
                    )
                )
            }
            LOADER_PURCHASE_PROCESS -> {
                // Anything other than 201 Created counts as failure. The server's "message"
                // property is shown when present, otherwise a generic error text.
                if (data.responseCode != HttpURLConnection.HTTP_CREATED) {
                    val error =
                        data.error?.properties?.get("message") as String?
                    Toast.makeText(
                        activity,
                        error ?: StringService.getText(activity, R.string.error_unknown),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return
                }
                val args = Bundle()
                // Reloads the item so the Play, trailer and Buy actions reflect the completed
                // purchase.
                args.putString("mediaItem", vodMedia!!.resourceHref)
                LoaderManager.getInstance(this).restartLoader(LOADER_DETAILS, args, this)
            }
            // A session without a body does nothing. Otherwise the player gets the session's
            // stream URI and its constraints bundle along with the item's display fields.
            LOADER_START_SESSION -> {
                if (data.body == null) {
                    return
                }
                val session = data.body as PlaybackSession
                val intent = Intent(activity, PlaybackActivity::class.java)
                intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                intent.putExtra("stream_uri", session.playbackUri)
                intent.putExtra("session_constraint_bundle", session.sessionConstraints)
                intent.putExtra("stream_title", vodMedia!!.title)
                intent.putExtra("stream_poster", vodMedia!!.posterHref)
                intent.putExtra(
                    "stream_description",
                    vodMedia!!.getShortDescription(resources.getBoolean(R.bool.vod_show_only_description))
                )
                intent.putExtra("primary-info", vodMedia!!.director)
                intent.putExtra("secondary-info", vodMedia!!.yearString)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                requireActivity().startActivity(intent)
            }
            // Same as the Play branch except for the trailer-suffixed title.
            LOADER_START_TRAILER_SESSION -> {
                if (data.body == null) {
                    return
                }
                val trailerSession = data.body as PlaybackSession
                val trailerIntent = Intent(activity, PlaybackActivity::class.java)
                trailerIntent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                trailerIntent.putExtra("stream_uri", trailerSession.playbackUri)
                trailerIntent.putExtra("session_constraint_bundle", trailerSession.sessionConstraints)
                trailerIntent.putExtra(
                    "stream_title",
                    vodMedia!!.title + " (" + StringService.getText(
                        activity,
                        R.string.general_watch_trailer
                    ) + ")"
                )
                trailerIntent.putExtra("stream_poster", vodMedia!!.posterHref)
                trailerIntent.putExtra(
                    "stream_description",
                    vodMedia!!.getShortDescription(resources.getBoolean(R.bool.vod_show_only_description))
                )
                trailerIntent.putExtra("primary-info", vodMedia!!.director)
                trailerIntent.putExtra("secondary-info", vodMedia!!.yearString)
                trailerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                requireActivity().startActivity(trailerIntent)
            }
        }
    }

    /**
     * Nothing needs releasing, because results are copied into fields in onLoadFinished.
     */
    override fun onLoaderReset(loader: Loader<HalResponse<*>>) {}
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 0 is the one showPinDialog registers with setTargetFragment. A cancelled
        // dialog starts no purchase.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Selects option 0, matching the first product whose name and price the Buy button
                // and dialog showed.
                purchaseForm!!.selectedProduct = 0
                val pin = data!!.getStringExtra("pin")
                // A PIN takes precedence; a voucher code is used only when no PIN came back.
                if (pin != null) {
                    purchaseForm!!.setLockCode(pin)
                } else {
                    val voucherCode = data.getStringExtra("voucherCode")
                    purchaseForm!!.voucherCode = voucherCode
                }
                // The purchase POST starts only after the form is fully filled in.
                LoaderManager.getInstance(this).restartLoader(LOADER_PURCHASE_PROCESS, null, this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Before the details load, the background is cleared; afterwards it is restored from the
        // loaded item.
        updateBackground(if (vodMedia == null) null else RecommendedVodMediaPresenter.IMAGE_SELECTOR.apply(vodMedia))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Dismisses any PIN dialog already showing under the same tag, so at most one is open before
     * showing a new one.
     */
    private fun showPinDialog() {
        val ldf = parentFragmentManager.findFragmentByTag("pinDialog") as DialogFragment?
        ldf?.dismiss()
        // Describes the purchase as "title - product name, price" and also lets the user enter a
        // voucher instead of a PIN.
        val pinDialogFragment = PinDialogFragment()
            .setTitle(StringService.getText(activity, R.string.title_pin_dialog))
            .setDescription(
                vodMedia!!.title + " - "
                        + product!!.getProductName(
                    requireActivity(),
                    R.string.general_rent_vod
                ) + ", "
                        + product!!.getFormattedPrice()
            )
            .enableVoucher(true)
        // The target fragment and code 0 route the dialog's result to onActivityResult.
        pinDialogFragment.setTargetFragment(this, 0)
        pinDialogFragment.show(parentFragmentManager, "pinDialog")
    }

    companion object {
        /**
         * Action ids are Longs as Action requires, and they are converted to Int keys for the
         * sparse actions adapter.
         */
        private const val PLAY = 0L
        private const val WATCH_TRAILER = 1L
        private const val BUY = 2L
        /**
         * Each loader id is unique, so restarting one request never replaces another that is
         * running.
         */
        private const val LOADER_DETAILS = 0
        private const val LOADER_START_SESSION = 1
        private const val LOADER_START_TRAILER_SESSION = 2
        private const val LOADER_PURCHASE_FORM = 3
        private const val LOADER_PURCHASE_PROCESS = 4
    }
}
