/*
 * Shows a recording with the same overview-row flow as the program screen. It uses loader 2 with a
 * "recording" argument, a recording description presenter, and image loading inside
 * setupRecording. An intent flag can make the channel logo win over the media image. When the
 * image loads, the overview image view's scale type and padding follow the chosen selector's scale
 * type.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.loader.app.LoaderManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramLogoPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.RecordingDescriptionPresenter
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

class RecordingDetailsFragment : ProgramDetailsFragment() {
    companion object {
        /**
         * Intent extra key; when it is missing or there are no extras, it counts as false.
         */
        const val USE_CHANNEL_LOGO = "useChannelLogo"
    }

    /**
     * Same colours, logo size and half-height start as the parent; only the description presenter
     * differs.
     */
    override fun createPresenter() : FullWidthDetailsOverviewRowPresenter {
        val res = resources
        return FullWidthDetailsOverviewRowPresenter(RecordingDescriptionPresenter(requireContext()),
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
        val mediaItem: String? = intent.getStringExtra(DetailsActivity.MEDIA_ITEM)

        if (mediaItem != null) {
            val args = Bundle().apply {
                // Uses the "recording" key and loader id 2 instead of the parent's media item key
                // and id 0.
                putString("recording", mediaItem)
            }

            LoaderManager.getInstance(this).restartLoader(2, args, this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Rereads from the loaded recording's own link, and does nothing before recordingMedia is set.
     */
    override fun reloadData() {
        val recordingMedia : HalResource? = recordingMedia

        if (recordingMedia != null) {
            val args = Bundle().apply {
                putString("recording", recordingMedia.resourceLink?.href)
            }

            LoaderManager.getInstance(this).restartLoader(2, args, this)
        }
    }

    /**
     * Returns early without data, and the row is built once before super.setupRecording runs.
     */
    override fun setupRecording() {
        if (recordingMedia == null) {
            return
        }

        if (row == null) {
            row = DetailsOverviewRow(recordingMedia)
        }

        super.setupRecording()

        val intent = requireActivity().intent
        val bundle = intent.extras
        // True only when extras exist and carry the flag set to true.
        val useChannelLogo = bundle != null && bundle.getBoolean(USE_CHANNEL_LOGO, false)

        // With the flag set, the channel logo is tried first and the media image is the fallback.
        // Without it, the order is reversed, matching the parent's order.
        val imageInfo = OrderedImageSelector(if (useChannelLogo)
                listOf<ImageSelector<ProgramMedia>>(
                        ProgramChannelImageSelector(),
                        MediaImageSelector()
                )
            else
                listOf<ImageSelector<ProgramMedia>>(
                        MediaImageSelector(),
                        ProgramChannelImageSelector()
                )
            ).apply(recordingMedia)

        if (imageInfo != null) {
            val res = resources
            // The full card width is requested here, with no three-quarter reduction for
            // CENTER_INSIDE.
            val imageWidth = res.getDimensionPixelSize(R.dimen.tv_program_card_width)
            val imageUri = imageInfo.uri.buildUpon()
                    .appendQueryParameter("width", imageWidth.toString())
                    .build()

            // The placeholder shows while loading, and dontAnimate stops any crossfade when the
            // bitmap replaces it.
            Glide.with(activity)
                    .load(imageUri.toString())
                    .asBitmap()
                    .centerCrop()
                    .dontAnimate()
                    .error(R.drawable.tv_recording_placeholder)
                    .placeholder(R.drawable.tv_recording_placeholder)
                    .into(object : SimpleTarget<Bitmap>() {
                        // Failure puts the recording placeholder in the row and still starts the
                        // transition.
                        override fun onLoadFailed(exception: Exception?, errorDrawable: Drawable?) {
                            if (row != null) {
                                row!!.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.tv_recording_placeholder))
                            }

                            startEntranceTransition()
                        }

                        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                            // Scale type and padding are applied to the overview image view itself
                            val imageView : ImageView? = view?.let { it.findViewById<View>(R.id.details_overview_image) as ImageView }

                            if (imageView != null) {
                                imageView.scaleType = imageInfo.scaleType

                                // CENTER_INSIDE images are framed by the channel logo padding
                                // dimensions.
                                if (imageInfo.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                                    imageView.setPadding(
                                            res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingLeft),
                                            res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingTop),
                                            res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingRight),
                                            res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingBottom)
                                    )
                                } else {
                                    // Zero padding clears any logo padding left over from an
                                    // earlier CENTER_INSIDE load.
                                    imageView.setPadding(0, 0, 0, 0)
                                }
                            }

                            if (row != null) {
                                row!!.setImageBitmap(requireContext(), resource)
                            }

                            // The transition starts only after the bitmap is in place, so the row
                            // appears with its image.
                            startEntranceTransition()
                        }
                    })
        } else {
            // No selector matched, so the row gets the placeholder and the transition starts
            // immediately.
            row?.let {
                it.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.tv_recording_placeholder))
            }
            startEntranceTransition()
        }
    }
}
