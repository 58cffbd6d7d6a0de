package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.pilot.AnswerWatch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Whether the host still answers: mute after unanswered calls, an answer ends it until reset. */
class AnswerWatchTest {

    @Test
    fun silenceMutesAndAnAnswerUnmutes() {
        val w = AnswerWatch()
        assertTrue(w.silence())
        assertTrue(w.mute)
        assertTrue(w.answer())
        assertFalse(w.mute)
        assertFalse(w.silence())
        assertFalse(w.mute)
    }

    @Test
    fun resetForgetsTheAnswer() {
        val w = AnswerWatch()
        w.answer()
        w.reset()
        assertTrue(w.silence())
        assertTrue(w.mute)
    }
}
