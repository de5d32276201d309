/*
 * Starts a drag-to-push flow from a long press or long click on a media view. A background task
 * fetches an extended representation of the current media resource, then shows a drop-target
 * fragment and begins a drag of the view. Both gesture callbacks lead to the same fetch, and
 * setMediaItem can swap the resource used by later gestures. MediaDragTask holds the view only
 * weakly. When it completes, it turns the fetched representation into Media, places
 * PushIntentFragment in the fragmentDropTargets container, starts the drag, and removes the
 * fragment again when the drag ends.
 */
package fi.lanrovia.hbx.api.client.ui.listener

import android.annotation.TargetApi
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import android.view.DragEvent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.PushIntentFragment
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import java.lang.ref.WeakReference

class PushGestureListener(private val context: Context, val view: View?,
						  private var mediaResource: HalResource?)
	: GestureDetector.SimpleOnGestureListener(), View.OnLongClickListener {

	companion object {
		private val logTag = PushGestureListener::class.java.simpleName
	}

	/**
	 * Does nothing when the resource or the view is null, or when the resource has no link.
	 * Otherwise the request URL is the link href, then "?", then the hal_media_view_extended
	 * string. The thread pool executor lets the fetch run alongside other async tasks instead of
	 * queuing on AsyncTask's serial default executor.
	 */
	private fun startExtendedMediaTask() {
		if (mediaResource != null && view != null) {
			val mediaDragTask = MediaDragTask(context, view)
			val mediaLink = mediaResource!!.resourceLink
			if (mediaLink != null) {
				val executor = AsyncTask.THREAD_POOL_EXECUTOR
				mediaDragTask.executeOnExecutor(executor, mediaLink.href + "?" +
						context.getString(R.string.hal_media_view_extended))
			}
		}
	}

	/**
	 * Returns true so the long click counts as consumed, even when no task was started.
	 */
	override fun onLongClick(v: View): Boolean {
		startExtendedMediaTask()
		return true
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	override fun onLongPress(e: MotionEvent) {
		startExtendedMediaTask()
	}

	/**
	 * Only affects later gestures; a task already running keeps the URL it was started with.
	 */
	fun setMediaItem(mediaItem: Media) {
		this.mediaResource = mediaItem
	}

	class MediaDragTask(context: Context, view: View)
		: AsyncHALContentTask(context, R.id.async_task_fetch_extended_media_devices) {
		/**
		 * The weak reference keeps a pending task from holding the view alive. If the view is gone
		 * at completion, the fragment is still added, but no drag starts and no drag listener is
		 * set.
		 */
		val viewRef: WeakReference<View> = WeakReference(view)

		override fun onPostExecute(result: Void?) {
			// Proceeds only when the task left a representation in taskRR and the context is an
			// AppCompatActivity, whose fragment manager is needed for the drop target.
			if (taskRR != null && context is AppCompatActivity) {
				try {
					val media = HalObjectInstantiator.getObjectFromReadableRepresentation(taskRR!!) as Media
					val pushFragment = Fragment.instantiate(context,
							PushIntentFragment::class.java.name) as PushIntentFragment
					pushFragment.setMedia(media)
					// add fragment
					context.supportFragmentManager.beginTransaction()
							.replace(R.id.fragmentDropTargets, pushFragment, "push to device").commit()
					// start drag of view by drag from events
					val view = viewRef.get()
					if (view != null) {
						val shadowBuilder = View.DragShadowBuilder(view)
						// create empty data container in ClipboardData for the drop event
						val clipData = ClipData.newPlainText("", "")
						// API 24 and later use startDragAndDrop, and older versions use startDrag.
						// The view itself is passed as the local state, with no flags.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							view.startDragAndDrop(clipData, shadowBuilder, view, 0)
						} else {
							view.startDrag(clipData, shadowBuilder, view, 0)
						}
						// set listener for view so drop can be handled
						view.setOnDragListener(object : View.OnDragListener {
							// The listener sits on the dragged view, so it receives the start and
							// end events of this drag.
							override fun onDrag(view: View, event: DragEvent): Boolean {
								val action = event.action
								when (action) {
									DragEvent.ACTION_DRAG_STARTED -> {
										// root view or any of it's receiving zones can
										// receive a drop, so return true to accept
										if (event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
											return true
										}
										return false
									}
									// The drag ends whether or not a drop happened, so the
									// drop-target fragment is removed here. A commit after the
									// activity has saved its state throws IllegalStateException,
									// which is logged instead of crashing.
									DragEvent.ACTION_DRAG_ENDED -> {
										try {
											context.supportFragmentManager.beginTransaction()
													.remove(pushFragment).commit()
										} catch (e : IllegalStateException) {
											Log.e(logTag, "Unable to remove drop target fragment", e)
										}
										return true
									}
								}
								// all other actions are accepted
								return true
							}
						})
					}
				} catch (e: IllegalStateException) {
					// Catches IllegalStateException from the add transaction or from starting the
					// drag; the base class handling below still runs.
					Log.e(logTag, "Drag drop issue", e)
				}
			}
			super.onPostExecute(result)
		}
	}

}
