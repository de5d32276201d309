/*
 * Chains image selectors: apply asks each one in the order given and returns the first non-null
 * ImageInfo, or null when every selector declines or the list is empty.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector.ImageInfo

/**
 * Finds the first match against a list of selectors.
 */
class OrderedImageSelector<Type>(selectors: Collection<ImageSelector<Type>>?) : ImageSelector<Type> {
    private val selectors: ImmutableList<ImageSelector<Type>>

    override fun apply(input: Type?): ImageInfo? {
        for (selector in selectors) {
            val result = selector.apply(input)
            if (result != null) {
                return result
            }
        }
        return null
    }

    init {
        // copyOf takes a snapshot, so later changes to the caller's collection have no effect; a
        // null collection makes it throw.
        this.selectors = ImmutableList.copyOf(selectors)
    }
}
