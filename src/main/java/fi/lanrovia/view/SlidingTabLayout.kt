/*
 * Shows a ViewPager's pages as a scrolling row of tabs. setViewPager fills the inner TabStrip with
 * one tab per adapter page and registers a listener. From then on the pager's scroll callbacks
 * feed the strip's selected position and offset: onDraw turns them into the indicator, and
 * scrollToTab moves this view so the tab stays near the left edge. Clicks go the other way,
 * setting the pager's current item, which the listener then reports back. A tab's index in the
 * strip is its page number, so the strip's children must stay in adapter order.
 */
package fi.lanrovia.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * A horizontally scrolling row of tabs, one per page of the attached ViewPager. The selected tab
 * is marked by an indicator drawn under it; the indicator follows the pager while it scrolls, and
 * the selected tab is scrolled into view.
 */
open class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : HorizontalScrollView(context, attrs, defStyle) {

    companion object {
        private const val TITLE_OFFSET_DIPS = 24
        private const val TAB_VIEW_PADDING_DIPS = 16
        private const val TAB_VIEW_TEXT_SIZE_SP = 12f
    }

    protected var mViewPager: ViewPager? = null
    protected var mTabViewLayoutId = 0
    protected var mTabViewTextViewId = 0

    /**
     * The only child of this scroll view; subclasses see it through mTabStrip as a plain
     * ViewGroup, so they can add tabs but cannot reach the indicator state.
     */
    private val tabStrip: TabStrip = TabStrip(context)
    protected val mTabStrip: ViewGroup
        get() = tabStrip

    // Keeps the selected tab this far from the left edge, so the previous tab stays partly visible.
    private val titleOffset: Int = (TITLE_OFFSET_DIPS * resources.displayMetrics.density).toInt()
    private val pageChangeListener = InternalViewPagerListener()

    init {
        isHorizontalScrollBarEnabled = false
        // The strip fills the width when the tabs are narrower than this view.
        isFillViewport = true
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Tabs are inflated from layoutResId and titled through the TextView textViewId inside it. Takes
     * effect the next time the tab strip is populated.
     */
    fun setCustomTabView(layoutResId: Int, textViewId: Int) {
        mTabViewLayoutId = layoutResId
        mTabViewTextViewId = textViewId
    }

    fun setSelectedIndicatorColors(color: Int) {
        tabStrip.setSelectedIndicatorColor(color)
    }

    /**
     * Rebuilds the tabs from the pager's adapter and follows its page changes from now on.
     */
    fun setViewPager(viewPager: ViewPager?) {
        // Detaches from the old pager and clears its tabs first, so switching pagers neither
        // leaves a listener on the old one nor doubles the tabs. Passing null does only this and
        // leaves the strip empty.
        mViewPager?.removeOnPageChangeListener(pageChangeListener)
        tabStrip.removeAllViews()

        mViewPager = viewPager
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener)
            populateTabStrip()
            // The listener reports only later changes, so the indicator and the selected flag are
            // set here for the page showing now; scrolling to it is left to onAttachedToWindow and
            // the listener.
            tabStrip.onViewPagerPageChanged(viewPager.currentItem, 0f)
            markSelectedTab(viewPager.currentItem)
        }
    }

    /**
     * Creates the tab used when no custom tab layout is set.
     */
    protected open fun createDefaultTabView(context: Context): TextView {
        val textView = TextView(context)
        textView.gravity = Gravity.CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP)
        textView.typeface = Typeface.DEFAULT_BOLD
        textView.isAllCaps = true

        val outValue = TypedValue()
        // Resolves the theme's selectable background so a tab gives touch feedback; the true flag
        // follows references through to the final resource id.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        textView.setBackgroundResource(outValue.resourceId)

        // 16 dp at density 2 gives 32 pixels on every side.
        val padding = (TAB_VIEW_PADDING_DIPS * resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        return textView
    }

    /**
     * Adds one tab per adapter page, titled with the page title.
     */
    protected open fun populateTabStrip() {
        // With no pager or no adapter the strip stays empty. The page count is read once, so pages
        // added later only appear after another setViewPager.
        val adapter = mViewPager?.adapter ?: return
        // One listener serves every tab, because it finds the page from the clicked view's index
        // in the strip.
        val tabClickListener = TabClickListener()

        for (i in 0 until adapter.count) {
            var tabView: View? = null
            var tabTitleView: TextView? = null

            if (mTabViewLayoutId != 0) {
                // Inflated with the strip as parent only for its layout params and not attached,
                // since addView below attaches it. If textViewId is not in the layout,
                // tabTitleView stays null.
                tabView = LayoutInflater.from(context).inflate(mTabViewLayoutId, mTabStrip, false)
                tabTitleView = tabView.findViewById(mTabViewTextViewId)
            }
            if (tabView == null) {
                tabView = createDefaultTabView(context)
            }
            // A custom layout whose root is itself a TextView is titled directly. One with neither
            // the id nor a TextView root gets no title.
            if (tabTitleView == null && tabView is TextView) {
                tabTitleView = tabView
            }
            tabTitleView?.text = adapter.getPageTitle(i)

            tabView.setOnClickListener(tabClickListener)
            mTabStrip.addView(tabView)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A pager set before the view was attached gets its current tab scrolled into view here.
        mViewPager?.let { scrollToTab(it.currentItem, 0) }
    }

    private fun scrollToTab(tabIndex: Int, positionOffset: Int) {
        val tabStripChildCount = tabStrip.childCount
        // With no tabs, or an index that has no tab, the method returns without scrolling.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return
        }
        val selectedChild = tabStrip.getChildAt(tabIndex) ?: return
        // Example with a 48-pixel offset: tab 2 at left 300, scrolled halfway across its 200-pixel
        // width, gives 300 + 100 − 48 = 352. Tab 0 with no offset scrolls to 0.
        var targetScrollX = selectedChild.left + positionOffset
        // The first tab stays flush with the left edge; the others keep the title offset.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset
        }
        scrollTo(targetScrollX, 0)
    }

    private fun markSelectedTab(position: Int) {
        for (i in 0 until tabStrip.childCount) {
            // Deselects every tab except position, so at most one tab is ever selected.
            tabStrip.getChildAt(i).isSelected = i == position
        }
    }

    private inner class InternalViewPagerListener : ViewPager.OnPageChangeListener {
        /**
         * The pager's drag state, kept so that onPageSelected knows whether onPageScrolled is
         * already moving the indicator.
         */
        private var scrollState = ViewPager.SCROLL_STATE_IDLE

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val tabStripChildCount = tabStrip.childCount
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset)

            val selectedTitle = tabStrip.getChildAt(position)
            // The fraction scrolled times the width of the tab being left: 0.25 across a 200-pixel
            // tab gives 50 pixels.
            val extraOffset = if (selectedTitle != null) (positionOffset * selectedTitle.width).toInt() else 0
            scrollToTab(position, extraOffset)
        }

        override fun onPageScrollStateChanged(state: Int) {
            scrollState = state
        }

        override fun onPageSelected(position: Int) {
            // While dragging or settling, onPageScrolled already moves the indicator.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // When the pager is idle, the indicator and the scroll go straight to the new tab
                // with no offset.
                tabStrip.onViewPagerPageChanged(position, 0f)
                scrollToTab(position, 0)
            }
            // Done in every state, since onPageScrolled moves only the indicator and the scroll,
            // never the selected flag.
            markSelectedTab(position)
        }
    }

    /**
     * Selects the page of the clicked tab.
     */
    protected inner class TabClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            for (i in 0 until mTabStrip.childCount) {
                // Compared by reference, so the clicked view's index is its page; a view that is
                // not in the strip changes nothing.
                if (v === mTabStrip.getChildAt(i)) {
                    // Setting the item makes the pager report the change to its listener, which
                    // then moves the indicator and the scroll.
                    mViewPager?.currentItem = i
                    return
                }
            }
        }
    }

    /**
     * The row holding the tab views; draws the selected indicator under the selected tab,
     * interpolated towards the next tab while the pager scrolls.
     */
    private class TabStrip(context: Context) : LinearLayout(context) {

        companion object {
            private const val SELECTED_INDICATOR_THICKNESS_DIPS = 3
            private const val DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5.toInt()
        }

        private val selectedIndicatorThickness: Int
        private val selectedIndicatorPaint = Paint()
        private var indicatorColor = DEFAULT_SELECTED_INDICATOR_COLOR
        /**
         * The last state pushed by onViewPagerPageChanged. The offset runs from 0, when the pager
         * rests on the tab, towards 1 as it nears the next tab.
         */
        private var selectedPosition = 0
        private var selectionOffset = 0f

        init {
            // A LinearLayout skips onDraw by default; without this call the indicator is never
            // drawn.
            setWillNotDraw(false)
            orientation = LinearLayout.HORIZONTAL
            selectedIndicatorThickness = (SELECTED_INDICATOR_THICKNESS_DIPS * resources.displayMetrics.density).toInt()
        }

        fun setSelectedIndicatorColor(color: Int) {
            indicatorColor = color
            invalidate()
        }

        fun onViewPagerPageChanged(position: Int, positionOffset: Float) {
            selectedPosition = position
            selectionOffset = positionOffset
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val childCount = childCount
            // A position past the last tab draws nothing instead of reaching getChildAt with a
            // missing index.
            if (childCount == 0 || selectedPosition >= childCount) {
                return
            }

            val selectedTitle = getChildAt(selectedPosition)
            var left = selectedTitle.left
            var right = selectedTitle.right

            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                // Moves the indicator towards the next tab in step with the pager.
                val nextTitle = getChildAt(selectedPosition + 1)
                // Linear blend: offset 0.25 from a tab spanning 0–200 towards one spanning 200–360
                // gives left 50 and right 240.
                left = (selectionOffset * nextTitle.left + (1f - selectionOffset) * left).toInt()
                right = (selectionOffset * nextTitle.right + (1f - selectionOffset) * right).toInt()
            }

            selectedIndicatorPaint.color = indicatorColor
            val height = height
            // A band as thick as the indicator along the bottom edge; 3 dp at density 2 is 6
            // pixels.
            canvas.drawRect(left.toFloat(), (height - selectedIndicatorThickness).toFloat(),
                right.toFloat(), height.toFloat(), selectedIndicatorPaint)
        }
    }
}
