/*
 * Hosts a list of HbxComponent widgets as child fragments stacked in one container view. The
 * component list has to be set before the view is made, for example through newInstance.
 * onCreateView then creates each component's widget, adds it under the component's identifier and
 * records it. init() and refreshComponents() both run init() on every recorded widget, so they
 * reach only the widgets that this instance's onCreateView added.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.provider.HbxComponent
import java.util.LinkedList
import kotlinx.coroutines.InternalCoroutinesApi

class ComponentFragment: DataAccessFragment() {

    companion object {
        fun newInstance(componentList: List<HbxComponent>): ComponentFragment {
            val fragment = ComponentFragment()
            // Kept in a field, so this instance's onCreateView can read the list.
            fragment.setComponents(componentList)
            return fragment
        }
    }

    private var components: List<HbxComponent>? = null
    /**
     * Created empty in onCreate; filled in onCreateView in the order the components are listed.
     */
    private lateinit var mComponentFragments: MutableList<ComponentFragmentBase>
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mComponentFragments = LinkedList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.fragment_widget_container, container, false)
        rootView?.let { rootView ->
            val widgetContainer: ViewGroup = rootView.findViewById<View>(R.id.widget_container) as LinearLayoutCompat
            // With no list set, the container stays empty and no transaction runs.
            components?.let { componentList ->
                for (component in componentList) {
                    // A widget already held by the child fragment manager is kept, not added again.
                    if (childFragmentManager.findFragmentByTag(component.identifier) != null) continue
                    // A null widget means the component gets no fragment and is skipped.
                    component.createWidget()?.let { widget ->
                        val ft = childFragmentManager.beginTransaction()
                        // the 1st param is the resource id of the view container, so use the container's
                        ft.add(widgetContainer.id, widget, component.identifier)
                        // Each widget commits its own transaction; they are queued in list order.
                        ft.commit()
                        // keep the refs of the fragments added
                        mComponentFragments.add(widget)
                    }
                }
                // Runs the queued adds now, so the widgets are in the manager before the view is
                // returned.
                childFragmentManager.executePendingTransactions()
            }
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @InternalCoroutinesApi
    override fun onResume() {
        super.onResume()
    }

    /**
     * Assumes onCreate has run, since mComponentFragments is lateinit.
     */
    override fun init() {
        for (fragment in mComponentFragments) {
            fragment.init()
        }
    }

    /**
     * Same effect as init(): each recorded widget's init() runs again, in insertion order.
     */
    fun refreshComponents() {
        for (fragment in mComponentFragments) {
            fragment.init()
        }
    }

    fun setComponents(componentList: List<HbxComponent>) {
        // Takes effect only if set before onCreateView reads it.
        components = componentList
    }

}
