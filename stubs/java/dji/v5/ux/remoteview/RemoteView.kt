/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: views the plug-in builds inside a host window. Each view keeps what it was given in
 * [props] and its children in [children]; a run can press a button with [RemoteView.click].
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.ShapeDescriptor
import dji.open.pilot.base.ui.model.VisibilityType
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import java.util.UUID

open class RemoteView internal constructor(val helper: RemoteViewHelper, val kind: String) {
    val id: String = UUID.randomUUID().toString()
    val props = LinkedHashMap<String, Any?>()
    val children = ArrayList<Pair<RemoteView, WidgetLayoutParam?>>()

    fun interface OnClickListener {
        fun onClick()
    }

    var onClick: OnClickListener? = null
        private set

    fun setWidth(width: Int) { props["width"] = width }
    fun setHeight(height: Int) { props["height"] = height }
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) { props["padding"] = listOf(left, top, right, bottom) }
    fun setBackgroundShape(shape: ShapeDescriptor) { props["background"] = shape }
    fun setVisibility(visibility: VisibilityType) { props["visibility"] = visibility }
    fun setText(text: String) { props["text"] = text }
    fun setTextByResId(resId: Int) { props["textResId"] = resId }
    fun setTextSize(size: Float) { props["textSize"] = size }
    fun setTextColor(color: Int) { props["textColor"] = color }
    fun setFontStyle(style: FontStyleType) { props["fontStyle"] = style }
    fun setSingleLine(single: Boolean) { props["singleLine"] = single }
    fun setOnClickListener(listener: OnClickListener) { onClick = listener }

    /** Counts the times the plug-in asked for its current props to be shown. */
    var synced = 0
        private set

    fun syncToRemote() { synced++ }

    fun click() { onClick?.onClick() }

    fun addToRoot(param: WidgetLayoutParam?) { helper.roots.add(this to param) }

    fun addToRemote(child: RemoteView, param: WidgetLayoutParam?) { children.add(child to param) }
}

class RemoteText internal constructor(helper: RemoteViewHelper) : RemoteView(helper, "text")

class RemoteButton internal constructor(helper: RemoteViewHelper) : RemoteView(helper, "button")

class RemoteLinearLayout internal constructor(helper: RemoteViewHelper, val vertical: Boolean) :
    RemoteView(helper, if (vertical) "vertical" else "horizontal")
