/*
 * Drives a full offline match of GameScreen inside an offscreen Compose scene. Frames are rendered
 * on a fake clock, and Escape and taps are sent as key and pointer events. The text found in the
 * merged semantics tree shows which overlay is up. The test checks pause and resume, that the
 * results follow the finish, that XP is granted only once, and that HOME and PLAY AGAIN act.
 */
package io.rennetec.ui.screens

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import io.rennetec.progression.PlayerProgress
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GameScreenTest {
    private var nanos = 0L

    /** Draws the next frame, a quarter second after the last one. */
    private fun ImageComposeScene.frame() {
        render(nanos)
        // Each frame moves the scene clock 250 ms ahead, so the 400-frame cap below covers 100
        // seconds, more than the 60-second match.
        nanos += 250_000_000L
    }

    /**
     * Returns the first node whose merged text equals [text] exactly, or null, so it serves both
     * presence and absence checks.
     */
    private fun ImageComposeScene.shows(text: String) = semanticsOwners
        .flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
        .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    @OptIn(InternalComposeUiApi::class)
    private fun ImageComposeScene.escape() {
        sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))
        frame()
    }

    private fun ImageComposeScene.tap(text: String) {
        val at = assertNotNull(shows(text), "$text is shown").boundsInRoot.center
        sendPointerEvent(PointerEventType.Press, at)
        sendPointerEvent(PointerEventType.Release, at)
        frame()
    }

    @Test
    fun anOfflineMatchRunsPausesEndsInTheResultsAndPlaysAgain() {
        var home = 0
        val scene = ImageComposeScene(640, 360) {
            GameScreen(MatchConfig(botCount = 3, matchDurationSec = 60f), PlayerPreferences(), {}, { home++ })
        }
        repeat(4) { scene.frame() }
        // Escape pauses the match and resumes it.
        scene.escape()
        assertNotNull(scene.shows("MATCH PAUSED"))
        scene.escape()
        assertNull(scene.shows("MATCH PAUSED"))
        // The screen's own frame loop runs the match to its end.
        var frames = 0
        while (scene.shows("PLAY AGAIN") == null && frames++ < 400) scene.frame()
        assertNotNull(scene.shows("MATCH COMPLETE"), "the results follow the finish")
        // The award and the XP total live in the global PlayerProgress object. Eight more frames
        // must leave the total unchanged and the award the very same instance.
        val award = assertNotNull(PlayerProgress.lastAward)
        val xp = PlayerProgress.totalXp
        repeat(8) { scene.frame() }
        assertEquals(xp, PlayerProgress.totalXp, "XP is awarded once per match")
        assertTrue(award === PlayerProgress.lastAward)

        scene.tap("HOME")
        assertEquals(1, home)
        scene.tap("PLAY AGAIN")
        assertNull(scene.shows("MATCH COMPLETE"), "play again starts a new match")
        // Starting a new match clears lastAward, so the next finish can grant a fresh award.
        assertNull(PlayerProgress.lastAward)
        scene.close()
    }
}
