package dev.melrenex.realtime

/**
 * The Photon cloud app, its version and region, and the transport the native client uses.
 */
data class PhotonConfig(
  val appId: String,
  val appVersion: String,
  val region: String,
  val protocol: PhotonProtocol = PhotonProtocol.UDP,
)
