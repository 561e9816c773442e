package io.rennetec.render.gl

import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import kotlin.math.roundToInt

private const val ICE = 0xFFC7E8FF.toInt()

private const val WHITE = 0xFFFFFFFF.toInt()

private const val SUN = 0xFFFFD945.toInt()

private const val MIST = 0xFFCCE6FA.toInt()

private const val MINT = 0xFF59ED9E.toInt()

private const val DANGER = 0xFFFF4D61.toInt()

private const val SHIELD = 0xFF73E3FF.toInt()

private const val COUNTDOWN_LAST = 0xFFFF7057.toInt()

private const val TEXT_SHADOW = 0xF2081430.toInt()

private const val DANGER_SHADOW = 0xF21F0308.toInt()

private const val COUNTDOWN_SHADOW = 0xD90A244F.toInt()

private const val TOUCH_STICK_SIZE = 176f

private const val TOUCH_STICK_GAP = 18f

internal fun combatFeedback(snapshot: GameSnapshot, player: Kart?): HudCombatFeedback? {
    if (player == null) return null
    val pid = player.id
    // Prefer the player's own knockout, then the player's own hit, then any knockout.
    val event = snapshot.events.lastOrNull {
        it.kind == FeedbackEventKind.Knockout && (it.kartId == pid || it.sourceKartId == pid)
    } ?: snapshot.events.lastOrNull {
        it.kind == FeedbackEventKind.KartHit && (it.kartId == pid || it.sourceKartId == pid)
    } ?: snapshot.events.lastOrNull {
        it.kind == FeedbackEventKind.Knockout
    } ?: return null
    return when (event.kind) {
        FeedbackEventKind.Knockout -> {
            val source = combatFeedbackRacerName(snapshot, event.sourceKartId)
            val target = combatFeedbackRacerName(snapshot, event.kartId)
            when {
                // A kart that is both source and target knocked itself out; this is checked before
                // the source/target cases so a self-knockout never reads as wrecking yourself.
                event.kartId == event.sourceKartId && event.kartId == pid -> HudCombatFeedback("YOU WIPED OUT!", DANGER)
                event.kartId == event.sourceKartId -> HudCombatFeedback("$target WIPED OUT", WHITE)
                event.sourceKartId == pid -> HudCombatFeedback("YOU WRECKED $target!", SUN)
                event.kartId == pid -> HudCombatFeedback("$source WRECKED YOU!", DANGER)
                else -> HudCombatFeedback("$source  >  $target", WHITE)
            }
        }
        else -> {
            // Rounding can reach zero for small hits, so the shown damage is floored at 1; 0.4
            // shows as 1, 2.6 as 3.
            val damage = event.amount.roundToInt().coerceAtLeast(1)
            val target = snapshot.karts.firstOrNull { it.id == event.kartId }
            when {
                // An active shield on the player takes precedence over any damage message for a
                // hit on the player.
                event.kartId == pid && player.shieldTimer > 0f -> HudCombatFeedback("BLOCKED!", ICE)
                // No source, or the player as source, counts as hazard damage rather than fire
                // from another racer.
                event.kartId == pid && (event.sourceKartId == null || event.sourceKartId == pid) -> {
                    HudCombatFeedback("HAZARD  |  -$damage HP", DANGER)
                }
                event.kartId == pid -> HudCombatFeedback("TAKING FIRE  |  -$damage HP", DANGER)
                event.sourceKartId == pid && (target?.shieldTimer ?: 0f) > 0f -> {
                    HudCombatFeedback("${combatFeedbackRacerName(snapshot, event.kartId)} BLOCKED", ICE)
                }
                event.sourceKartId == pid -> HudCombatFeedback(
                    "HIT ${combatFeedbackRacerName(snapshot, event.kartId)}  |  $damage DMG",
                    MINT,
                )
                else -> null
            }
        }
    }
}

private fun combatFeedbackRacerName(snapshot: GameSnapshot, id: Int?): String {
    // A null id means no racer caused it, so the arena is named instead.
    return id?.let(snapshot::racerLabel) ?: "ARENA"
}

internal fun formatClock(seconds: Float): String {
    // Fractions are truncated and negatives clamp to 0; 125.9 seconds gives "02:05".
    val total = seconds.toInt().coerceAtLeast(0)
    val minutes = total / 60
    val rest = total % 60
    // Minutes are padded but not capped, so 6000 seconds shows as "100:00".
    return "${minutes.toString().padStart(2, '0')}:${rest.toString().padStart(2, '0')}"
}
