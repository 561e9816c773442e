/*
 * A serializable pair of a pickup id and a kart id.
 */
package io.rennetec.game

import kotlinx.serialization.Serializable

@Serializable
data class PickupConfirmation(val pickupId: Int, val kartId: Int)
