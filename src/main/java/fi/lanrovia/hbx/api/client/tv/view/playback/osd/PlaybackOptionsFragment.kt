/*
 * Hosts a titled Leanback grid for playback options inside its own layout and lets the caller fill
 * that grid through setAdapter. The grid is built and swapped into the layout's container each
 * time the view is created.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.VerticalGridPresenter

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.StringService

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PlaybackOptionsFragment : AbstractOSDFragment() {

    private lateinit var grid: VerticalGridSupportFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val res = inflater.inflate(R.layout.fragment_playback_options, container, false)

        grid = VerticalGridSupportFragment().apply {
            title = StringService.getText(this@PlaybackOptionsFragment.activity, R.string.general_options)
            val presenter = VerticalGridPresenter()
            presenter.numberOfColumns = this@PlaybackOptionsFragment.resources.getInteger(R.integer.tv_grid_columns)
            gridPresenter = presenter
        }

        // The grid fragment is recreated on every view creation and replaces any previous one.
        childFragmentManager.beginTransaction().replace(R.id.playback_options_grid, grid).commit()
        // Runs the replace immediately, so the grid is attached before the view is returned.
        childFragmentManager.executePendingTransactions()

        return res
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    /**
     * onCreateView must have run first, because grid is lateinit and this would otherwise throw.
     * Since each view creation builds a new grid, an adapter set earlier is lost and must be set
     * again after the view is recreated.
     */
    fun setAdapter(adapter: ObjectAdapter?) {
        grid.adapter = adapter
    }
}
