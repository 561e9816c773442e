/*
 * Pairs one local controller with the boat and name its player uses.
 */
package io.rennetec.game

data class LocalSeat(
    val controller: LocalController,
    val controllerName: String,
    val boatId: String,
    val name: String
)
