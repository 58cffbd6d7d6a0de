/*
 * Stand-in for the drone SDK, written from the project's callers: the settings handed to SDKManager.init, kept as given.
 */
package dji.v5.common.register

import dji.open.pilot.base.manager.PluginAPPConfig

class InitSettings(val linkMode: SDKLinKMode) {
    var pluginAppConfig: PluginAPPConfig? = null
        private set

    fun setPluginAppConfig(config: PluginAPPConfig) { pluginAppConfig = config }
}
