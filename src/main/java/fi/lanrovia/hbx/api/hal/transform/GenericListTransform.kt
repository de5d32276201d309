/*
 * Collects every embedded resource under one relation and converts each one into a list entry with
 * the item transform.
 */
package fi.lanrovia.hbx.api.hal.transform

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import java.util.ArrayList

class GenericListTransform<Type>(private val relation: String, private val itemTransform: Transform<Type>) :
        ListTransform<Type> {

    override fun apply(input: ReadableRepresentation?): List<Type>? {
        if (input == null) {
            throw IllegalArgumentException(
                    "Input ReadableRepresentation was null".toString())
        }
        val foundResources: Iterable<ReadableRepresentation>
        foundResources = input.getResourcesByRel(relation)
        val targetList = ArrayList<Type>()
        for (rr in foundResources) {
            val item = itemTransform.apply(rr)
            // Items mapped to null are dropped, so the list can be shorter than the number of
            // found resources; no matches give an empty list.
            if (null != item) {
                targetList.add(item)
            }
        }
        return targetList
    }
}
