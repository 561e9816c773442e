/*
 * Wraps a native Photon client. createPhotonClient gets a handle from PhotonNative, and
 * PhotonClient passes strings to it as UTF-8 bytes, returning each native call's Boolean result.
 * Events arrive only through service(), which runs one native round and decodes each queued record
 * with decodePhotonEvent.
 */
package dev.melrenex.realtime

import java.nio.ByteBuffer

/**
 * One native Photon client over [PhotonNative]. Calls are not thread-safe: make them all from one
 * thread. [close] destroys the native handle once; no call may follow it.
 */
class PhotonClient internal constructor(private val handle: Long) {
  private var closed = false

  fun connect(userId: String, nickname: String): Boolean =
    PhotonNative.connect(handle, userId.encodeToByteArray(), nickname.encodeToByteArray())

  /**
   * Runs one service round, then drains every event that the native client queued.
   */
  fun service(): List<PhotonEvent> {
    PhotonNative.service(handle)
    // generateSequence stops at the first null from poll, and toList drains the whole queue before
    // returning, so events keep their queue order.
    return generateSequence { PhotonNative.poll(handle) }.map(::decodePhotonEvent).toList()
  }

  fun createRoom(options: RoomOptions): Boolean = PhotonNative.createRoom(
    handle, options.name.encodeToByteArray(), options.maxPlayers, options.visible,
    options.reconnectWindowMs)

  fun joinRoom(name: String, rejoin: Boolean): Boolean =
    PhotonNative.joinRoom(handle, name.encodeToByteArray(), rejoin)

  fun leaveRoom(rejoin: Boolean): Boolean = PhotonNative.leave(handle, rejoin)

  fun send(code: Int, data: ByteArray, reliable: Boolean, actor: Int): Boolean =
    PhotonNative.send(handle, code, data, reliable, actor)

  fun disconnect() = PhotonNative.disconnect(handle)

  fun close() {
    // A second close returns here, so destroy runs at most once per handle.
    if (closed) return
    closed = true
    PhotonNative.destroy(handle)
  }
}

/**
 * A missing or unloadable native library becomes an IllegalStateException, which callers report
 * like any other connection failure.
 */
fun createPhotonClient(config: PhotonConfig): PhotonClient {
  val handle = try {
    PhotonNative.create(config.appId.encodeToByteArray(), config.appVersion.encodeToByteArray(),
      config.region.encodeToByteArray(), config.protocol.nativeCode)
  } catch (error: LinkageError) {
    throw IllegalStateException("Photon is not available on this device", error)
  }
  return PhotonClient(handle)
}

/**
 * One record from [PhotonNative.poll]: a tag byte, then the fields in declaration order. Int is 4
 * bytes big-endian, Boolean 1 byte, String and ByteArray a 4-byte length and the (UTF-8) bytes.
 * Tags: 1 Connected, 2 Disconnected, 3 Joined, 4 Left, 5 PeerJoined, 6 PeerLeft, 7 Data, 8 Error,
 * 9 Warning, 10 MasterChanged.
 */
internal fun decodePhotonEvent(record: ByteArray): PhotonEvent {
  val buffer = ByteBuffer.wrap(record)
  fun bytes() = ByteArray(buffer.int).also { buffer.get(it) }
  fun text() = bytes().decodeToString()
  // get() reads a signed byte, so a tag byte above 127 becomes negative and falls to the else
  // branch.
  return when (val tag = buffer.get().toInt()) {
    1 -> PhotonEvent.Connected(text())
    2 -> PhotonEvent.Disconnected(buffer.int)
    // Kotlin evaluates arguments left to right, so the reads follow the record's field order. For
    // example, tag 7, then ints 3 and 1, then length 2 and bytes AA BB, decodes as Data(3, 1, [AA,
    // BB]).
    3 -> PhotonEvent.Joined(text(), buffer.int, buffer.int)
    4 -> PhotonEvent.Left
    5 -> PhotonEvent.PeerJoined(buffer.int, text())
    6 -> PhotonEvent.PeerLeft(buffer.int, buffer.get() != 0.toByte())
    7 -> PhotonEvent.Data(buffer.int, buffer.int, bytes())
    8 -> PhotonEvent.Error(buffer.int, text())
    9 -> PhotonEvent.Warning(buffer.int)
    10 -> PhotonEvent.MasterChanged(buffer.int, buffer.int)
    else -> error("Unknown Photon event $tag")
  }
}
