/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: navigation inside the host. Every page asked for is kept in [navigations]; answers follow
 * HostAnswer.
 */
package dji.open.pilot.client.manager.ui

import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.client.manager.HostAnswer
import dji.v5.common.callback.CommonCallbacks
import java.util.concurrent.CopyOnWriteArrayList

class NavigateManager private constructor() {

    val navigations = CopyOnWriteArrayList<NavigateAction>()

    fun navigateToPage(action: NavigateAction, callback: CommonCallbacks.CompletionCallback) {
        navigations.add(action)
        HostAnswer.done(callback)
    }

    companion object {
        private val instance = NavigateManager()

        @JvmStatic
        fun getInstance(): NavigateManager = instance
    }
}
