/*
 * Shows subscriptions as checkable rows and remembers which ones the user has ticked. Data arrives
 * through set, add and addFromReadableRepresentation, and each of them assigns a new list to
 * subscriptions. onCreateViewHolder gives every row the adapter itself as click listener and
 * stores the holder in the row's tag. onClick uses that tag to toggle the subscription in
 * checkedSubscriptions, and onBindViewHolder redraws the check mark from that set.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Subscription

class SubscriptionRVAdapter(context: Context) : RRRecyclerViewAdapter<SubscriptionRVAdapter.SubscriptionViewHolder>(context), View.OnClickListener {

    /**
     * The list is swapped for a new one rather than changed in place, so a list a caller passed to
     * set is never appended to.
     */
    var subscriptions: List<Subscription> = ArrayList()
        set(subscriptions) {
            field = subscriptions
        }

    /**
     * Selection survives rebinding and list replacement, because membership depends on
     * Subscription equality and not on row position.
     */
    val checkedSubscriptions: MutableSet<Subscription?> = HashSet()

    init {
        setHasStableIds(false)
    }

    /**
     * The single-choice layout becomes the selector's default layout, so every row inflates it.
     */
    fun initAdapter(singleChoiceListItemLayout: Int, imageFetcher: ImageFetcher?, channelImageFetcher: ImageFetcher?) {
        initAdapter(MediaLayoutSelector(singleChoiceListItemLayout), imageFetcher)
    }

    override fun add(halResources: List<HalResource>) {
        // Other resource kinds are dropped. For example, a page with three subscriptions and one
        // other resource appends three rows.
        subscriptions = subscriptions + halResources.filterIsInstance<Subscription>()
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        subscriptions = subscriptions + readableRepresentations.map {
            // Unlike add, nothing is filtered here: a representation that is not a Subscription
            // makes the cast throw ClassCastException.
            HalObjectInstantiator.getObjectFromReadableRepresentation(it) as Subscription
        }
    }

    override fun getItemCount() = subscriptions.size

    /**
     * Equal subscriptions produce the same id, because it comes straight from hashCode.
     */
    override fun getItemId(position: Int) = subscriptions[position].hashCode().toLong()

    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        holder.subscription = subscriptions[position]
        holder.ctvName.text = holder.subscription?.name
        // Holders are recycled between positions, so the check mark is always recomputed from the
        // set and never carried over.
        holder.ctvName.isChecked = checkedSubscriptions.contains(holder.subscription)
    }

    override fun onClick(v: View) {
        // The tag set in onCreateViewHolder is how the clicked view is mapped back to its
        // subscription.
        val holder = v.tag as SubscriptionViewHolder
        // A first click adds the subscription and checks the row, and a second click removes it
        // and clears the check.
        if (checkedSubscriptions.contains(holder.subscription)) {
            checkedSubscriptions.remove(holder.subscription)
            holder.ctvName.isChecked = false
        } else {
            checkedSubscriptions.add(holder.subscription)
            holder.ctvName.isChecked = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        // Every row uses the selector's default layout, which must contain android.R.id.text1 as a
        // CheckedTextView; an R.id.logo ImageView is optional.
        val v = mInflater.inflate(mMediaLayoutSelector.defaultLayoutResource, parent, false)
        val holder = SubscriptionViewHolder(v)
        v.tag = holder
        v.setOnClickListener(this)
        return holder
    }

    /**
     * When the all check passes, the unchecked cast holds for every element; otherwise a filtered
     * copy is stored.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(halResources: List<HalResource>) {
        // The given list is kept as is when it holds only subscriptions
        subscriptions = if (halResources.all { it is Subscription }) halResources as List<Subscription> else halResources.filterIsInstance<Subscription>()
    }

    fun setOnClickListener(onClickListener: View.OnClickListener?) {
    }

    class SubscriptionViewHolder(v: View) : MediaItemViewHolder<Subscription>(v) {

        var subscription: Subscription? = null
            set(subscription) {
                field = subscription
            }
        lateinit var ctvName: CheckedTextView
        var ivLogo: ImageView? = null

        init {
            // The cast throws if the layout has no text1 view or if text1 is not a
            // CheckedTextView.
            ctvName = v.findViewById<View>(android.R.id.text1) as CheckedTextView
            ivLogo = v.findViewById(R.id.logo)
        }
    }

    companion object {
        private val TAG = SubscriptionRVAdapter::class.java.simpleName
    }
}
