/*
 * Context extensions that create a toast, show it at once and return the shown Toast. Long and
 * short durations are each offered for a string resource id or for text.
 */
package fi.lanrovia.hbx.api.client.util

import android.content.Context
import android.widget.Toast

/**
 * The Int overloads take a string resource id, not literal text.
 */
fun Context.longToast(message: Int) : Toast {
  return Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
}

fun Context.longToast(message: CharSequence) : Toast {
  return Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
}

fun Context.toast(message: Int) : Toast {
  return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
}

fun Context.toast(message: CharSequence) : Toast {
  return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
}
