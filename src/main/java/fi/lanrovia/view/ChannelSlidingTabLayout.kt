/*
 * Builds one tab per pager page, filling a custom or default tab view with the page title and,
 * once an image fetcher is supplied, with images from the EPG adapter. A page with image URLs
 * shows its images and hides its title, while a page without them shows only the title.
 * setCustomImageView must be called before the strip is populated for images to load.
 */
package fi.lanrovia.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.datasource.EpgCollectionPagerAdapter

class ChannelSlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SlidingTabLayout(context, attrs, defStyle) {

    private var imageViewId = 0
    private var imageFetcher: ImageFetcher? = null

    override fun populateTabStrip() {
        val adapter = mViewPager?.adapter
        val tabClickListener = TabClickListener()

        if (adapter != null) {
            for (i in 0 until adapter.count) {
                var tabView: View? = null
                var tabTitleView: TextView? = null
                var imageView: ImageView? = null

                if (mTabViewLayoutId != 0) {
                    // If there is a custom tab view layout id set, try and inflate it
                    tabView = LayoutInflater.from(context).inflate(mTabViewLayoutId, mTabStrip, false)
                    // With a custom layout, both the text view id and imageViewId must resolve in
                    // it, because these casts do not accept null.
                    tabTitleView = tabView.findViewById<View>(mTabViewTextViewId) as TextView
                    imageView = tabView.findViewById<View>(imageViewId) as ImageView
                }

                if (tabView == null) {
                    tabView = createDefaultTabView(context)
                }

                if (tabTitleView == null && TextView::class.java.isInstance(tabView)) {
                    tabTitleView = tabView as TextView
                }

                if (tabTitleView != null) {
                    tabTitleView.text = adapter.getPageTitle(i)
                }

                // The adapter must be an EpgCollectionPagerAdapter; any other adapter makes this
                // cast throw.
                val collection = adapter as EpgCollectionPagerAdapter
                // Without a fetcher, the title keeps the visibility it was inflated with.
                if (imageFetcher != null) {
                    val imageURLs = collection.getPageImages(i)
                    if (imageURLs.isEmpty()) {
                        tabTitleView?.visibility = View.VISIBLE
                    } else {
                        // Every URL of the page is loaded into the same single image view.
                        for (imageUrl: String in imageURLs) {
                            imageFetcher!!.loadImage(imageUrl, imageView)
                        }
                        tabTitleView?.visibility = View.GONE
                    }
                }

                // One listener instance is shared by all tabs.
                tabView.setOnClickListener(tabClickListener)

                mTabStrip.addView(tabView)
            }
        }
    }

    fun setCustomImageView(imageViewId: Int, imageFetcher: ImageFetcher) {
        this.imageViewId = imageViewId
        this.imageFetcher = imageFetcher
    }
}
