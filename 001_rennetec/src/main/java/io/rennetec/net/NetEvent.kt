package io.rennetec.net

import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.PickupKind
import kotlinx.serialization.Serializable

/**
 * A gameplay moment carried over the network so every client can play its
 * feedback itself.
 *
 * [kind] reuses [FeedbackEventKind] (already `@Serializable`) so the net layer
 * and the feedback code share one vocabulary.
 *
 * Geometry is world-space. [x]/[y] is the anchor; [kartId] names a kart the
 * moment is tied to and [sourceKartId] the kart that caused it. [dirX]/[dirY]
 * is a direction and [amount] a magnitude; both default to zero. [id] lets
 * moments with equal content still register as distinct.
 *
 * @property pickupKind the granted [PickupKind], or null when the moment has none.
 */
@Serializable
data class NetEvent(
    val id: Int,
    val kind: FeedbackEventKind,
    val x: Float,
    val y: Float,
    val kartId: Int? = null,
    val sourceKartId: Int? = null,
    val dirX: Float = 0f,
    val dirY: Float = 0f,
    val amount: Float = 0f,
    val pickupKind: PickupKind? = null,
)
