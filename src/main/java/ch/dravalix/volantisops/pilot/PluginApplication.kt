/*
 * Sets up the plugin at Android application start: `Helper.install` runs in `attachBaseContext`,
 * before `onCreate`, and only then does `onCreate` initialise `PluginCore`.
 */
package ch.dravalix.volantisops.pilot

import android.app.Application
import android.content.Context

import ch.dravalix.volantisops.pilot.core.PluginCore

import com.cySdkyc.clx.Helper

/** Aplikace pluginu: v attachBaseContext nainstaluje Helper, v onCreate inicializuje jádro. */
class PluginApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Helper.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // By this point `super.onCreate()` has returned and `Helper` was installed earlier, in
        // `attachBaseContext`.
        PluginCore.init(this)
    }
}
