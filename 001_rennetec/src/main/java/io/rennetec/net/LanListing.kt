package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * The games a LAN host has on offer; empty when there are none.
 */
@Serializable
data class LanListing(val games: List<LanGame> = emptyList())
