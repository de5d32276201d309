/*
 * Handles drag events on one device view. It accepts plain-text drags, dims the view while hovered
 * and, on drop, sends an empty JSON object to the device's push link in the background.
 */
package fi.lanrovia.hbx.api.client.ui.listener

import android.content.ClipDescription
import android.content.Context
import android.os.AsyncTask
import android.view.DragEvent
import android.view.View
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

/**
 * Drop target of one device in the push-to-device strip. Dropping the dragged media here posts a
 * push intent to the device's push link; that link comes from the media's own device list, so it
 * already names both the media and the device. The target is dimmed while a drag hovers over it.
 */
class IntentPushEventListener(private val activity: DataAccessActivity, private val pushLink: Link)
	: View.OnDragListener {

	companion object {
		/**
		 * Alpha of the hovered view; exit, end and drop all restore full opacity.
		 */
		private const val HOVER_ALPHA = 0.5f
	}

	override fun onDrag(view: View, event: DragEvent): Boolean {
		when (event.action) {
			// Only drags started by PushGestureListener (plain text clip) are accepted.
			DragEvent.ACTION_DRAG_STARTED ->
				return event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
			DragEvent.ACTION_DRAG_ENTERED -> view.alpha = HOVER_ALPHA
			DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> view.alpha = 1f
			DragEvent.ACTION_DROP -> {
				view.alpha = 1f
				postPushIntent()
			}
		}
		// For ACTION_DROP, returning true tells the system the drop was handled.
		return true
	}

	/**
	 * The result goes to the activity's task callbacks under async_task_push_to_device, which may
	 * finish without a body.
	 */
	private fun postPushIntent() {
		val pushTask = AsyncHALContentTask(activity as Context, R.id.async_task_push_to_device)
		// No fields are sent; everything the request needs is in the link.
		pushTask.setJsonData("{}")
		pushTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pushLink.href)
	}
}
