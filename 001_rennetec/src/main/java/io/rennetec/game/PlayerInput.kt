/*
 * Holds one player's controls: throttle, steering, and action flags with an id, all defaulting to
 * zero or false.
 */
package io.rennetec.game

data class PlayerInput(
    val throttle: Float = 0f,
    val steer: Float = 0f,
    val action: Boolean = false,
    val actionPressed: Boolean = false,
    val actionId: Long = 0L,
)
