/*
 * Pairs each transport with an integer code, the kind of Int that create takes as its protocol
 * argument.
 */
package dev.melrenex.realtime

enum class PhotonProtocol(val nativeCode: Int) {
  UDP(0),
  TCP(1),
  WSS(5),
}
