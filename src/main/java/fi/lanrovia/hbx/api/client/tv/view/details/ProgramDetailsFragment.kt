/*
 * Shows one program in a full-width leanback overview row. The media link from the intent starts
 * loader 0, and reloadData restarts that loader with the link of the loaded programMedia.
 * setupProgram creates the row once data exists. setupChannel picks an image, loads it with Glide
 * into the row, and starts the entrance transition on every path. The class is open so the
 * recording variant can reuse this flow.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.os.Bundle
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.loader.app.LoaderManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramDescriptionPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramLogoPresenter
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

open class ProgramDetailsFragment : AbstractProgramDetailsFragment() {
    /**
     * Pairs the program description with a logo presenter sized to the program card, and opens in
     * the half-height state.
     */
    override fun createPresenter() : FullWidthDetailsOverviewRowPresenter {
        val res = resources
        return FullWidthDetailsOverviewRowPresenter(ProgramDescriptionPresenter(requireActivity()),
                ProgramLogoPresenter(res.getDimensionPixelSize(R.dimen.tv_program_card_width),
                        res.getDimensionPixelSize(R.dimen.tv_program_card_height))
        ).apply {
            backgroundColor = ContextCompat.getColor(requireActivity(), R.color.tv_details_background)
            actionsBackgroundColor = ContextCompat.getColor(requireActivity(), R.color.tv_details_actions_background)
            initialState = FullWidthDetailsOverviewRowPresenter.STATE_HALF
        }
    }

    override fun initData() {
        val intent = requireActivity().intent
        // When the extra is absent, no loader starts and the screen stays empty.
        val mediaItem : String? = intent.getStringExtra(DetailsActivity.MEDIA_ITEM)

        if (mediaItem != null) {
            val args = Bundle().apply {
                putString(DetailsActivity.MEDIA_ITEM, mediaItem)
            }

            // restartLoader drops any earlier loader 0 and its data, so a fresh load always runs
            // with these args, reporting back to this fragment.
            LoaderManager.getInstance(this).restartLoader(0, args, this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reloads from the loaded resource's own link rather than the intent, so it does nothing until
     * a first load has set programMedia.
     */
    override fun reloadData() {
        val programMedia : HalResource? = programMedia

        if (programMedia != null) {
            val args = Bundle().apply {
                putString(DetailsActivity.MEDIA_ITEM, programMedia.resourceLink!!.href)
            }

            LoaderManager.getInstance(this).restartLoader(0, args, this)
        }
    }

    override fun setupChannel() {
        super.setupChannel()

        // Selectors are tried in order: the media's own image first, then the channel image. A
        // null result means neither matched.
        val builder = OrderedImageSelector(
                ImmutableList.of<ImageSelector<ProgramMedia>>(
                        MediaImageSelector(),
                        ProgramChannelImageSelector()
                )).apply(programMedia)

        val actionDrawable : Drawable?

        if (builder != null) {
            val res = resources
            var imageWidth = res.getDimensionPixelSize(R.dimen.tv_program_card_width)

            // CENTER_INSIDE images are requested at three quarters of the card width, truncated.
            // For example, a 320 px card gives 240.
            if (builder.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                imageWidth = (imageWidth * 0.75).toInt()
            }

            // The width goes in as a query parameter, and any parameters already in the URI are
            // kept.
            val imageUri = builder.uri.buildUpon()
                    .appendQueryParameter("width", imageWidth.toString())
                    .build()

            // Loaded as a bitmap because the row takes a Bitmap through setImageBitmap.
            Glide.with(requireContext())
                    .load(imageUri.toString())
                    .asBitmap()
                    .fitCenter()
                    .error(R.drawable.tv_program_placeholder)
                    .into(object : SimpleTarget<Bitmap>() {
                        // Instead of the errorDrawable Glide passes in, the row gets the
                        // placeholder fetched again here.
                        override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                            if (row != null) {
                                val drawable : Drawable? = ContextCompat.getDrawable(activity!!, R.drawable.tv_program_placeholder)

                                row?.setImageDrawable(drawable)
                            }

                            // The transition starts on failure as well as success, so the entrance
                            // never waits on the image.
                            startEntranceTransition()
                        }

                        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                            if (row != null) {
                                row?.setImageBitmap(activity!!, resource)
                            }

                            startEntranceTransition()
                        }
                    })
        } else {
            // No selector matched, so the placeholder is shown without any network load.
            actionDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.tv_program_placeholder)

            row!!.setImageDrawable(actionDrawable)

            startEntranceTransition()
        }
    }

    /**
     * Nothing happens until data arrives, and the row is created only once, so later calls such as
     * after reloadData reuse it.
     */
    override fun setupProgram() {
        if (programMedia == null) {
            return
        }

        if (row == null) {
            row = DetailsOverviewRow(programMedia)
        }

        super.setupProgram()
    }
}
