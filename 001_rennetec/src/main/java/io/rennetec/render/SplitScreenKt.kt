@file:JvmName("SplitScreenKt")

package io.rennetec.render

import io.rennetec.game.GameSnapshot

/**
 * A copy of this snapshot as seen by the kart with id [kartId]: that kart is
 * marked as the player, every other kart is not, and the viewer's score and
 * id are taken over. Unchanged when no kart has [kartId].
 */
fun GameSnapshot.viewedBy(kartId: Int): GameSnapshot {
    val viewer = karts.firstOrNull { it.id == kartId } ?: return this
    // Karts whose flag already matches are reused as they are, and only mismatched ones are
    // copied.
    val mapped = karts.map { kart -> if (kart.isPlayer == (kart.id == kartId)) kart else kart.copy(isPlayer = kart.id == kartId) }
    // The score comes from the viewer, so each split view shows its own kart's score.
    return copy(karts = mapped, playerScore = viewer.score, localKartId = kartId)
}
