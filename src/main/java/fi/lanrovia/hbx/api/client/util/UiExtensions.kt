/*
 * Provides layout-size shorthands and a helper that runs a block on the main thread. The block
 * runs immediately when the caller is already on that thread; otherwise it is posted to the main
 * looper's queue and runs asynchronously.
 */
package fi.lanrovia.hbx.api.client.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

val matchParent: Int
  get() = ViewGroup.LayoutParams.MATCH_PARENT
val wrapContent: Int
  get() = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.runOnUiThread(f: Context.() -> Unit) {
  if(Looper.getMainLooper()===Looper.myLooper())
    f()
  else Handler(Looper.getMainLooper()).post { f() }
}
