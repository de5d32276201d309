/*
 * Adds only a log tag to CustomActionBarBase, built for the given activity.
 */
package fi.lanrovia.hbx.api.client.ui

import androidx.appcompat.app.AppCompatActivity
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase

public class CustomActionBar(activity: AppCompatActivity) :
    CustomActionBarBase(activity) {

    companion object {
        private val TAG = CustomActionBar::class.java.simpleName
    }
}
