/*
 * Defines the closed set of events a realtime session can report: connection, room entry and exit,
 * peer changes, data messages, errors, warnings and master changes. Because the interface is
 * sealed, a `when` over it can be exhaustive.
 */
package dev.melrenex.realtime

sealed interface PhotonEvent {
  data class Connected(val region: String) : PhotonEvent

  data class Disconnected(val cause: Int) : PhotonEvent

  data class Joined(
    val roomName: String,
    val localActor: Int,
    val masterActor: Int,
  ) : PhotonEvent

  data object Left : PhotonEvent

  data class PeerJoined(
    val actor: Int,
    val nickname: String,
  ) : PhotonEvent

  data class PeerLeft(
    val actor: Int,
    val inactive: Boolean,
  ) : PhotonEvent

  /**
   * The payload is a ByteArray, so the generated equals and hashCode compare it by reference, not
   * by content.
   */
  data class Data(
    val sender: Int,
    val code: Int,
    val payload: ByteArray,
  ) : PhotonEvent

  data class Error(
    val code: Int,
    val message: String,
  ) : PhotonEvent

  data class Warning(val code: Int) : PhotonEvent

  data class MasterChanged(val actor: Int, val previousActor: Int) : PhotonEvent
}
