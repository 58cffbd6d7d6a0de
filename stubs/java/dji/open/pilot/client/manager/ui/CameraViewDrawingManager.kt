/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: drawing over the host's camera view. The last polygons and text rows handed over are kept in
 * [polygons] and [texts]; answers follow HostAnswer.
 */
package dji.open.pilot.client.manager.ui

import dji.open.pilot.base.ui.cameraview.DrawingPolygonInfo
import dji.open.pilot.base.ui.cameraview.DrawingTextInfo
import dji.open.pilot.client.manager.HostAnswer
import dji.v5.common.callback.CommonCallbacks

class CameraViewDrawingManager private constructor() {

    @Volatile var polygons: List<DrawingPolygonInfo> = emptyList()
    @Volatile var texts: List<DrawingTextInfo> = emptyList()

    fun updateDrawingPolygonInfo(list: List<DrawingPolygonInfo>, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) polygons = list.toList()
        HostAnswer.done(callback)
    }

    fun updateDrawingTextInfo(list: List<DrawingTextInfo>, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) texts = list.toList()
        HostAnswer.done(callback)
    }

    companion object {
        private val instance = CameraViewDrawingManager()

        @JvmStatic
        fun getInstance(): CameraViewDrawingManager = instance
    }
}
