// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.component.UTSComponent), written from the callers.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

open class UTSComponent<T : View>(
    private val hostInstance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) {
    var `$androidContext`: Context? = null

    /** Host side: the view NVLoad made, set by [hostMount]. */
    var hostView: T? = null
        private set

    /** Host side: every `$emit` (event name, detail), in order, and an optional listener. */
    val hostEvents = mutableListOf<Pair<String, Any?>>()
    var hostEventListener: ((String, Any?) -> Unit)? = null

    private val watchers = HashMap<String, (Any?) -> Unit>()

    open fun NVLoad(): T = throw UnsupportedOperationException("NVLoad not implemented")

    open fun NVLayouted() {}

    open fun NVBeforeUnload() {}

    open fun `$init`() {}

    fun `$emit`(event: String, detail: Any?) {
        hostEvents.add(event to detail)
        hostEventListener?.invoke(event, detail)
    }

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V) -> Unit) {
        watchers[name] = callback as (Any?) -> Unit
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        watchers[name]?.invoke(value)
    }

    /** Host side: what the runtime does when the component is placed: context, `$init`, NVLoad, NVLayouted. */
    fun hostMount(): T {
        `$androidContext` = hostInstance.getContext()
        `$init`()
        val view = NVLoad()
        hostView = view
        NVLayouted()
        return view
    }
}
