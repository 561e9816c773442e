/*
 * Turns client and server envelopes into binary ProtoBuf bytes and back through one shared
 * instance; the receiver must call the decoder matching the sender's envelope type.
 */
package io.rennetec.net

import kotlinx.serialization.protobuf.ProtoBuf

/** ProtoBuf (binary) encoding of the client and server envelopes. */
object Codec {
    private val protoBuf: ProtoBuf = ProtoBuf {
        // Fields equal to their defaults are not written, and decoding restores them from the
        // declared defaults.
        encodeDefaults = false
    }

    fun encode(message: ClientEnvelope): ByteArray =
        protoBuf.encodeToByteArray(ClientEnvelope.serializer(), message)

    fun encode(message: ServerEnvelope): ByteArray =
        protoBuf.encodeToByteArray(ServerEnvelope.serializer(), message)

    fun decodeClient(bytes: ByteArray): ClientEnvelope =
        protoBuf.decodeFromByteArray(ClientEnvelope.serializer(), bytes)

    fun decodeServer(bytes: ByteArray): ServerEnvelope =
        protoBuf.decodeFromByteArray(ServerEnvelope.serializer(), bytes)
}
