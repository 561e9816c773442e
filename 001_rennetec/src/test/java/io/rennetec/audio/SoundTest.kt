/*
 * Checks the audio side in two ways. Every synthesized combat cue must decode as 44.1 kHz mono
 * 16-bit audio with frames, and the Java Sound mixer must get through load, play and stop without
 * throwing. AudioDirector must also turn each game feedback event into one cue, even when a
 * snapshot repeats the event, and play nothing while muted.
 */
package io.rennetec.audio

import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import io.rennetec.game.KartTeam
import io.rennetec.game.PickupKind
import io.rennetec.game.Vector2
import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SoundTest {
    @Test
    fun synthesizedCuesAreWavFilesAndTheMixerNeverFailsTheGame() {
        // AudioSystem parses each byte array, so a malformed header throws and fails the test for
        // that id.
        for ((id, wav) in AudioSynth.combatEffects()) {
            val stream = AudioSystem.getAudioInputStream(ByteArrayInputStream(wav))
            assertEquals(44100f, stream.format.sampleRate, "$id")
            assertEquals(1, stream.format.channels)
            assertEquals(16, stream.format.sampleSizeInBits)
            assertTrue(stream.frameLength > 0, "$id")
        }
        // Without a sound device (as on CI) this stays silent; with one it plays at -80 dB.
        JavaSoundMixer().apply {
            load()
            play(SoundId.Fire, 0f)
            stop()
        }
    }

    @Test
    fun aFiredWeaponIsCuedOnceAndNotWhileMuted() {
        val played = mutableListOf<SoundId>()
        // Only the play callback records anything. The other audio hooks are no-ops, so the list
        // holds exactly the cues that were played.
        val director = AudioDirector(play = { id, _ -> played += id }, prepareAudio = {}, stopAudio = {}, engineAudio = {})
        // Each snapshot holds one player kart and one torpedo muzzle-flash event. Only the tick
        // and the event id change between calls.
        fun snapshot(tick: Long, eventId: Int) = GameSnapshot(
            karts = listOf(Kart(0, KartTeam.Player, true, Vector2())),
            projectiles = emptyList(), pickups = emptyList(), obstacles = emptyList(),
            playerScore = 0, playerKills = 0, matchTimeSec = tick.toFloat(), simulationTick = tick,
            events = listOf(GameFeedbackEvent(eventId, FeedbackEventKind.MuzzleFlash, Vector2(), kartId = 0, pickupKind = PickupKind.Torpedo)),
        )
        // Ticks 1 and 2 carry the same event id 1, so the second snapshot must not cue it again.
        director.onSnapshot(snapshot(1, 1))
        director.onSnapshot(snapshot(2, 1))
        assertEquals(listOf(SoundId.TorpedoLaunch), played)
        director.setMuted(true)
        // A new event id 2 arrives while muted, and the list must stay at its single entry.
        director.onSnapshot(snapshot(3, 2))
        assertEquals(1, played.size)
    }
}
