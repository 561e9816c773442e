/*
 * Immutable room-join record, encoded and decoded with kotlinx.serialization.
 */
package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails when any field except rejoin is missing; a missing rejoin becomes false.
 */
@Serializable
data class PhotonAllocation(
    val appId: String,
    val appVersion: String,
    val region: String,
    val photonRoom: String,
    val authorityActor: Int,
    val userId: String,
    val joinToken: String,
    val rejoin: Boolean = false,
    val expiresAtMs: Long,
)
