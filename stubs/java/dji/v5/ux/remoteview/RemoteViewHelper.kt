/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: builds the plug-in's views in a host window (here the floating box). Views made are kept in
 * [views] by id, the top ones in [roots]; updateView writes into the view's props and adds to
 * [updates].
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import java.util.concurrent.CopyOnWriteArrayList

class RemoteViewHelper private constructor() {

    val views = LinkedHashMap<String, RemoteView>()
    val roots = ArrayList<Pair<RemoteView, WidgetLayoutParam?>>()
    val updates = CopyOnWriteArrayList<Triple<String, RemoteViewProperty, String>>()
    var wrapContent = false
        private set

    fun clearLayout() {
        views.clear()
        roots.clear()
    }

    fun setPageLayoutParamWrapContent() { wrapContent = true }

    fun createLinearLayoutVertical(): RemoteLinearLayout = keep(RemoteLinearLayout(this, true))

    fun createLinearLayoutHorizontal(): RemoteLinearLayout = keep(RemoteLinearLayout(this, false))

    fun createText(): RemoteText = keep(RemoteText(this))

    fun createButton(): RemoteButton = keep(RemoteButton(this))

    /** An unknown id throws, as a view that is not there cannot be changed. */
    fun updateView(id: String, property: RemoteViewProperty, value: String) {
        val view = views[id] ?: throw IllegalArgumentException("no view $id")
        view.props[when (property) {
            RemoteViewProperty.TEXT -> "text"
            RemoteViewProperty.TEXT_COLOR -> "textColor"
            RemoteViewProperty.VISIBILITY -> "visibility"
        }] = value
        updates.add(Triple(id, property, value))
    }

    private fun <V : RemoteView> keep(view: V): V = view.also { views[it.id] = it }

    companion object {
        @JvmStatic
        val floatingBoxHelper = RemoteViewHelper()
    }
}
