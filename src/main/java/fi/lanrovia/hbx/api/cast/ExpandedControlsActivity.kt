/*
 * Cast expanded controller screen that inflates the expanded_controller menu and binds its
 * media_route_menu_item to a Cast route button.
 */
package fi.lanrovia.hbx.api.cast

import android.view.Menu

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.umee.tv.R

class ExpandedControlsActivity: ExpandedControllerActivity() {
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.expanded_controller,menu)
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        // Returning true shows the menu.
        return true
    }
}
