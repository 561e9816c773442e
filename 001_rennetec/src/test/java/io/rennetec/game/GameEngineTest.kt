/*
 * Runs GameEngine with a seeded Random, so each match plays out the same way on every run. The
 * step helper advances the engine one tick at a time and gathers feedback events from its
 * snapshots. Events are deduplicated by id into the shared events list, so an event that stays in
 * several snapshots is counted once. The hit, knockout and overtime tests build either on duel, a
 * two-human setup on beacon-bay with the target in the shooter's line of fire, or on a fresh
 * engine.
 */
package io.rennetec.game

import io.rennetec.settings.MatchConfig
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GameEngineTest {
    /**
     * Holds the ids of events already copied into events. HashSet.add returns false for a repeat,
     * and that is what filters the duplicates in step.
     */
    private val seen = HashSet<Int>()
    private val events = mutableListOf<GameFeedbackEvent>()

    private fun GameEngine.step(times: Int = 1, inputs: Map<Int, PlayerInput> = emptyMap()) = repeat(times) {
        stepOnce(inputs)
        snapshot().events.filter { seen.add(it.id) }.forEach { events += it }
    }

    /** Two idle humans, past the countdown, kart 1 straight ahead of kart 0 holding a deck gun. */
    private fun duel(durationSec: Float = 180f): GameEngine {
        val engine = GameEngine(Random(3))
        engine.resetMatch(MatchConfig(humanCount = 2, botCount = 0, matchDurationSec = durationSec, arenaId = "beacon-bay"))
        engine.step(181)
        val (shooter, target) = engine.karts
        // Vector2.fromAngle(angle).scaled(300f) puts the target 300 units along the shooter's
        // heading, so a shot fired straight ahead travels toward it.
        target.position = shooter.position + Vector2.fromAngle(shooter.angle).scaled(300f)
        // Clearing the pickups keeps the test to the one weapon set below.
        engine.pickups.clear()
        shooter.heldPickup = PickupKind.DeckGun
        shooter.heldAmmo = GameConstants.RAPID_FIRE_AMMO
        return engine
    }

    /**
     * Runs one step in which seat 0 both holds the action and has just pressed it.
     */
    private fun GameEngine.tapFire() = step(inputs = mapOf(0 to PlayerInput(action = true, actionPressed = true)))

    @Test
    fun seededOfflineMatchRunsToItsEndWithAWinner() {
        val engine = GameEngine(Random(23063))
        engine.resetMatch(MatchConfig(matchDurationSec = 60f, arenaId = "beacon-bay"))
        var steps = 0
        // The cap of 6000 steps is 100 simulated seconds at 1/60 s each, and it stops the loop if
        // the match never ends.
        while (!engine.isMatchOver && steps < 60 * 100) {
            engine.update(1f / 60f)
            steps++
        }
        val end = engine.snapshot()
        assertEquals(MatchPhase.Finished, end.phase)
        val winner = assertNotNull(end.winnerId)
        // The winner's score must equal the top score among all karts.
        assertEquals(end.karts.maxOf { it.score }, end.karts.first { it.id == winner }.score)
    }

    @Test
    fun weaponHitLowersHealthWithOneMatchingKartHit() {
        val engine = duel()
        engine.tapFire()
        // Thirty steps, half a second at the 60-per-second rate these tests use, give the shot
        // time to cover the 300 units.
        engine.step(30)
        val target = engine.karts[1]
        assertEquals(GameConstants.MAX_HEALTH - GameConstants.PROJECTILE_DAMAGE, target.health)
        val hits = events.filter { it.kind == FeedbackEventKind.KartHit }
        assertEquals(1, hits.size)
        assertEquals(1, hits[0].kartId)
        assertEquals(0, hits[0].sourceKartId)
        assertEquals(PickupKind.DeckGun, hits[0].pickupKind)
        assertEquals(GameConstants.PROJECTILE_DAMAGE.toFloat(), hits[0].amount)
        // One tap spends exactly one round.
        assertEquals(GameConstants.RAPID_FIRE_AMMO - 1, engine.karts[0].heldAmmo)
    }

    @Test
    fun knockedOutKartScoresForTheShooterAndRespawnsProtected() {
        val engine = duel()
        // With health 5, the single PROJECTILE_DAMAGE hit is expected to knock the target out.
        engine.karts[1].health = 5
        engine.tapFire()
        engine.step(30)
        val (shooter, target) = engine.karts
        assertFalse(target.alive)
        assertEquals(1, shooter.score)
        assertEquals(PickupKind.DeckGun, events.single { it.kind == FeedbackEventKind.Knockout }.pickupKind)
        // Converts RESPAWN_SEC to steps at 60 per second; for example, a RESPAWN_SEC of 3 would
        // give 180 steps.
        engine.step((GameConstants.RESPAWN_SEC * 60).toInt())
        assertTrue(target.alive)
        assertEquals(GameConstants.MAX_HEALTH, target.health)
        assertTrue(target.invulnerabilityTimer > 0f)
        assertTrue(events.any { it.kind == FeedbackEventKind.Respawn && it.kartId == 1 })
    }

    @Test
    fun tiedMatchGoesToOvertimeAndCanEndWithoutWinner() {
        val engine = GameEngine(Random(5))
        engine.resetMatch(MatchConfig(humanCount = 2, botCount = 0, matchDurationSec = 60f, arenaId = "beacon-bay"))
        // With no input neither kart scores, so the tie must send the match to overtime. 185 +
        // 3600 steps cover the countdown and the full 60 s.
        engine.step(185 + 60 * 60)
        assertEquals(MatchPhase.Overtime, engine.snapshot().phase)
        // Five steps beyond the overtime length let the engine finish. Since the scores are still
        // level, winnerId stays null.
        engine.step((GameConstants.OVERTIME_DURATION_SEC * 60).toInt() + 5)
        val end = engine.snapshot()
        assertTrue(end.matchOver)
        assertNull(end.winnerId)
    }
}
