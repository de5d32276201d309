/*
 * Searches a view tree depth first for the first visible view of a given type that passes a
 * predicate, and maps a TextView inside a RecyclerView to the list row that holds it.
 */
package fi.lanrovia.hbx.phone

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** View look-ups for the search, voice, push and cast tests. */
internal object ViewLookups {
    fun <T : View> find(root: View, cls: Class<T>, where: (T) -> Boolean = { true }): T? {
        // A hidden root is never returned, but the loop below still searches its children, so a
        // visible child of a hidden group can match.
        if (cls.isInstance(root) && root.visibility == View.VISIBLE && where(cls.cast(root))) return cls.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), cls, where)?.let { return it }
        return null
    }

    /** The first list row (child of a RecyclerView) that shows [text]. */
    fun row(root: View, text: String): View? =
        find(root, TextView::class.java) { it.text.toString() == text && inList(it) }?.let { rowOf(it) }

    /**
     * True when any ancestor, however far up, is a RecyclerView.
     */
    private fun inList(view: View): Boolean =
        generateSequence(view.parent) { it.parent }.any { it is androidx.recyclerview.widget.RecyclerView }

    /** The list row (child of a RecyclerView) that holds [view]. */
    fun rowOf(view: View): View {
        var v = view
        // Climbs until the direct parent is a RecyclerView; for a view outside any list the cast
        // fails, which is why row() checks inList first.
        while (v.parent !is androidx.recyclerview.widget.RecyclerView) v = v.parent as View
        return v
    }
}
