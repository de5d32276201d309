/*
 * Shows a row of drag-and-drop targets, one for each of the first five devices of the media given
 * to setMedia, each labelled with the device name and wired to an IntentPushEventListener holding
 * the host activity and that device's push link. setMedia has to be called before the view is
 * created, because the row is built only in onCreateView; with no media or no devices the whole
 * view is made invisible.
 */
package fi.lanrovia.hbx.api.client.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.listener.IntentPushEventListener
import fi.lanrovia.hbx.api.hal.datastructures.DeviceResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

class PushIntentFragment : Fragment() {

	private var media: Media? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_push_intent, container, false)

		val device_layout = view.findViewById<View>(R.id.drop_targets) as LinearLayout

		if (media != null) {
			view.visibility = View.VISIBLE

			// take(5) caps the row at five targets; fewer devices just give fewer targets.
			val devices:List<DeviceResource> = media!!.deviceList.take(5)

			// weightSum equals the target count and each target gets weight 1, so with three
			// devices each target takes a third of the row.
			device_layout.weightSum = devices.size.toFloat()

			for (device in devices) {
				val target = inflater.inflate(
					R.layout.device_drop_target,
					device_layout,
					false
				)

				val target_label = target.findViewById<View>(R.id.tv_device_name) as TextView
				target_label.text = device.name

				// The host must be a DataAccessActivity, or this cast throws.
				val activity = activity as DataAccessActivity
				target.setOnDragListener(
					IntentPushEventListener(
						activity,
						device.pushLink
					)
				)

				device_layout.addView(
					target,
					LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT,
						1.0f
					)
				)
			}
		}

		// Hide device list layout if it's empty
		if (device_layout.childCount == 0) {
			view.visibility = View.INVISIBLE
		}

		return view
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	fun setMedia(media: Media) {
		this.media = media
	}

	companion object {
		private val TAG = PushIntentFragment::class.java.simpleName
	}

}
