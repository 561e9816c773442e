/*
 * Declares the JNI bindings of a native library. Every call except create takes the Long handle
 * that create returned. The library loads once, on first access to this object.
 */
package dev.melrenex.realtime

object PhotonNative {
  init {
    // If the photon.kmp.library system property is set, System.load needs it to be an absolute
    // file path. Otherwise photon_kmp is resolved by name from java.library.path.
    val path = System.getProperty("photon.kmp.library")
    if (path != null) System.load(path) else System.loadLibrary("photon_kmp")
  }

  external fun create(app: ByteArray, version: ByteArray, region: ByteArray, protocol: Int): Long

  external fun destroy(handle: Long)

  external fun connect(handle: Long, user: ByteArray, nickname: ByteArray): Boolean

  external fun service(handle: Long): Boolean

  external fun poll(handle: Long): ByteArray?

  external fun createRoom(
    handle: Long,
    name: ByteArray,
    count: Int,
    visible: Boolean,
    ttl: Int,
  ): Boolean

  external fun joinRoom(handle: Long, name: ByteArray, rejoin: Boolean): Boolean

  external fun joinRandom(handle: Long): Boolean

  external fun leave(handle: Long, rejoin: Boolean): Boolean

  external fun reconnect(handle: Long): Boolean

  external fun disconnect(handle: Long)

  external fun send(handle: Long, code: Int, data: ByteArray, reliable: Boolean, actor: Int): Boolean

  external fun rtt(handle: Long): Int
}
