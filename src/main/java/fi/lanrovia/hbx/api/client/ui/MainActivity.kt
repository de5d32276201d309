/*
 * Clears the title, then lets the base class handle the intent.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Intent

class MainActivity : MainActivityBase() {

    override fun handleIntent(intent: Intent) {
        title = ""
        super.handleIntent(intent)
    }
}
