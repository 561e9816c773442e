/*
 * Carries one feedback event at a position; kart, direction, amount, pickup and age fields have
 * defaults.
 */
package io.rennetec.game

data class GameFeedbackEvent(
    val id: Int,
    val kind: FeedbackEventKind,
    val position: Vector2,
    val ageSec: Float = 0f,
    val kartId: Int? = null,
    val sourceKartId: Int? = null,
    val direction: Vector2 = Vector2(),
    val amount: Float = 0f,
    val pickupKind: PickupKind? = null,
)
