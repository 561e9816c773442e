package io.rennetec.game

import kotlinx.serialization.Serializable

// Team a kart belongs to.
@Serializable
enum class KartTeam { Player, Red, Blue, Green, Yellow, Purple, Orange, Cyan }
