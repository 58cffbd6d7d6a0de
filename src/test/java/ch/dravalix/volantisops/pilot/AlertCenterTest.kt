package ch.dravalix.volantisops.pilot

import android.os.Looper
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.data.TrafficKind
import ch.dravalix.volantisops.pilot.data.TrafficState
import ch.dravalix.volantisops.pilot.data.TrafficTarget
import ch.dravalix.volantisops.pilot.data.TrafficView
import ch.dravalix.volantisops.pilot.pilot.AlertCenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

/**
 * AlertCenter's sound rules (needs Android for the clock and the tone): a tone when a target's level
 * rises, none at the same level, again after the target left, none within the 2 s gap or with
 * sound off. One @Test: the Robolectric application starts PluginCore.
 */
@RunWith(RobolectricTestRunner::class)
class AlertCenterTest {

    private fun view(key: String, alarm: Int) = TrafficView(
        TrafficTarget(TrafficKind.ADSB, key, key, 46.0, 9.0, 500.0, null, null, null, 0L, false, false,
            null, null, null, null, null, 0),
        distM = 400.0, bearingDeg = 0.0, relBearingDeg = null, upM = 0.0, alarm = alarm,
    )

    @Test
    fun tonesFollowLevelRises() {
        val main = shadowOf(Looper.getMainLooper())
        val prefs = AppPrefs(RuntimeEnvironment.getApplication())
        val center = AlertCenter(prefs)
        fun scan(vararg v: TrafficView): List<Int> {
            main.idleFor(Duration.ofSeconds(3))
            val before = ShadowToneGenerator.getPlayedTones().size
            center.process(TrafficState.IDLE.copy(targets = v.toList()))
            return ShadowToneGenerator.getPlayedTones().drop(before).map { it.type() }
        }

        assertEquals(listOf(93), scan(view("A", 2)))
        assertEquals(emptyList<Int>(), scan(view("A", 2)))
        assertEquals(listOf(92), scan(view("A", 3)))
        assertEquals(emptyList<Int>(), scan())
        assertEquals(listOf(92), scan(view("A", 3)))
        // Within the gap after a tone another rise stays silent.
        val before = ShadowToneGenerator.getPlayedTones().size
        center.process(TrafficState.IDLE.copy(targets = listOf(view("A", 3), view("B", 2))))
        assertEquals(before, ShadowToneGenerator.getPlayedTones().size)
        prefs.soundEnabled = false
        assertEquals(emptyList<Int>(), scan(view("C", 3)))
    }
}
