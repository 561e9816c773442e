/*
 * Checks three menu flows in offscreen Compose scenes: guest sign-in on LoginScreen, boat picking
 * on MainMenuScreen against unlocked and premium boats, and PLAY putting a saved map back as the
 * active arena. The tests change global objects and properties: AccountSession, PlayerProgress,
 * PremiumBoats, ArenaStore, ArenaLayout and user.home. So each test first sets the state it needs,
 * and the last one restores user.home and the active layout.
 */
package io.rennetec.ui.screens

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import io.rennetec.auth.AccountSession
import io.rennetec.editor.ArenaLibrary
import io.rennetec.editor.ArenaStore
import io.rennetec.editor.starterArena
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaRoster
import io.rennetec.progression.Leveling
import io.rennetec.progression.MatchAward
import io.rennetec.progression.PlayerProgress
import io.rennetec.purchases.PremiumBoats
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MenuScreensTest {
    /** Clicks the centre of the node that shows [text], then draws the next frame. */
    private fun ImageComposeScene.tap(text: String) {
        // first throws NoSuchElementException when no node shows [text], so a missing label fails
        // the test at once.
        val node = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        val at = node.boundsInRoot.center
        sendPointerEvent(PointerEventType.Press, at)
        sendPointerEvent(PointerEventType.Release, at)
        render()
    }

    @Test
    fun guestPlayPassesTheLoginGate() {
        // Signs out first, so the scene starts without an account left by an earlier test.
        runBlocking { AccountSession.signOut() }
        val scene = ImageComposeScene(1456, 849) { LoginScreen() }
        scene.render()
        scene.tap("Play as Guest")
        assertTrue(AccountSession.guest)
        scene.close()
    }

    @Test
    fun theBoatPickerSelectsOnlyBoatsThePlayerHasUnlocked() {
        // Sets progress to the XP at which level 3 starts. At that level the BLAZE tap is expected
        // to be refused, leaving riptide, while SUNSKIPPER can be picked.
        PlayerProgress.previewAward(MatchAward(0, 1, 3, emptyList()), Leveling.xpAtLevelStart(3))
        var preferences = PlayerPreferences(gamerTagChosen = true)
        val scene = ImageComposeScene(1456, 849) {
            // The change callback writes into the local var, which the assertions read directly.
            MainMenuScreen(preferences, { preferences = it }, {}, {}, {}, null, {}, {}, {})
        }
        scene.render()
        scene.tap("CHANGE BOAT")
        scene.tap("BLAZE")
        assertEquals("riptide", preferences.boatId)
        // A premium boat that is not paid for opens the paywall and stays unpicked.
        scene.tap("ECLIPSE")
        assertTrue(PremiumBoats.paywallVisible)
        assertEquals("riptide", preferences.boatId)
        // The paywall flag is global, so it is dismissed before the next pick.
        PremiumBoats.dismissPaywall()
        scene.tap("SUNSKIPPER")
        assertEquals("sunskipper", preferences.boatId)
        scene.close()
    }

    @Test
    fun playPutsTheActiveSavedMapBackAfterAnotherArenaWasPlayed() {
        // user.home points at a fresh temporary directory while ArenaLibrary saves Dock, and the
        // finally block sets it back.
        val home = Files.createTempDirectory("arenas").toFile()
        val previousHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            ArenaLibrary.save(starterArena("Dock"), "Dock")
            ArenaStore.activeName = "Dock"
            // Making Beacon Bay active stands for another arena having been played since Dock was
            // chosen.
            ArenaLayout.activate(ArenaRoster.beaconBay)
            var started: MatchConfig? = null
            val scene = ImageComposeScene(1456, 849) {
                MainMenuScreen(PlayerPreferences(gamerTagChosen = true), {}, { started = it }, {}, {}, null, {}, {}, {})
            }
            scene.render()
            scene.tap("PLAY")
            // With a saved map active, the started config carries an empty arena id and Dock is
            // again the active layout.
            assertEquals("", started?.arenaId)
            assertEquals("Dock", ArenaLayout.active.name)
            scene.close()
        } finally {
            System.setProperty("user.home", previousHome)
            // Beacon Bay is left active and the temporary directory deleted, so later tests start
            // from that layout with no saved maps.
            ArenaLayout.activate(ArenaRoster.beaconBay)
            home.deleteRecursively()
        }
    }
}
