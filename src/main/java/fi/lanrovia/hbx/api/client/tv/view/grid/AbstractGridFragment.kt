/*
 * Base class for vertical-grid screens configured through fragment arguments stored under the
 * companion keys: filter context, title, card style, column count and search toggle. onCreate
 * reads these arguments, installs the grid presenter and the click listeners that subclasses
 * supply, and sets up the entrance transition. onStart attaches the activity's BackgroundManager
 * once and sets a background sized to the display.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View

import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.VerticalGridPresenter
import androidx.loader.app.LoaderManager

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.presenter.CustomGridPresenter
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class AbstractGridFragment : VerticalGridSupportFragment() {
    
    private lateinit var backgroundManager: BackgroundManager
    private lateinit var displayMetrics: DisplayMetrics
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var filterContext: FilterContext
        private set
    
    override fun onStart() {
        super.onStart()
        backgroundManager = BackgroundManager.getInstance(requireActivity())
        // The theme drawable is set before attach. The check keeps every later onStart from
        // attaching the same manager again.
        if (!backgroundManager.isAttached) {
            backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background)
            backgroundManager.attach(requireActivity().window)
        }
        displayMetrics = DisplayMetrics()
        // Re-read on each start, so the background size always matches the display's current pixel
        // size.
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width: Int = displayMetrics.widthPixels
        val height: Int = displayMetrics.heightPixels
        AndroidTvUtil.setBackground(activity, backgroundManager, null, width, height)
    }
    
    abstract fun getItemClickListenerSelector(): ClickListenerSelector

    abstract fun getOnSearchClickedListener(): View.OnClickListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is a static switch, so it turns on loader debug logging for the whole process, not
        // just this fragment.
        LoaderManager.enableDebugLogging(true)
        
        // The entrance transition is prepared only on first creation, not when restoring from
        // saved state.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }
        // Arguments are required; constructing the fragment without them fails here.
        val args = arguments ?: throw IllegalStateException("Arguments was null")
        // A missing value, or one that is not a FilterContext, falls back to DEFAULT_CONTEXT.
        filterContext = (args.getSerializable(KEY_FILTER_CONTEXT) as? FilterContext) ?: FilterContext.DEFAULT_CONTEXT
        title = args.getString(KEY_TITLE)
        searchAffordanceColor = ContextCompat.getColor(requireActivity(), R.color.tv_search_icon)
        val style: Int = args.getInt(KEY_STYLE, 0)
        // A style of 0 (or an absent key) gives the plain presenter; any other value, e.g. a style
        // resource id, goes to CustomGridPresenter.
        val gridPresenter: VerticalGridPresenter = if (style != 0) CustomGridPresenter(style) else VerticalGridPresenter()
        gridPresenter.setNumberOfColumns(args.getInt(KEY_COLUMNS, resources.getInteger(R.integer.tv_grid_columns)))
        setGridPresenter(gridPresenter)
        // This runs after filterContext is set, so subclasses can use it when building their
        // listeners.
        setOnItemViewClickedListener(getItemClickListenerSelector())
        // Disable search affordance if required
        if (args.getBoolean(KEY_ENABLE_SEARCH, java.lang.Boolean.TRUE)) {
            setOnSearchClickedListener(getOnSearchClickedListener())
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val KEY_FILTER_CONTEXT = "filterContext"
        const val KEY_TITLE = "title"
        const val KEY_STYLE = "style"
        const val KEY_COLUMNS = "columns"
        const val KEY_ENABLE_SEARCH = "enableSearch"
    }
}
