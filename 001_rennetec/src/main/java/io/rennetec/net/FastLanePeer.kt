/*
 * Datagram-lane peer negotiated by SDP offer and answer strings, then sending bytes once open.
 */
package io.rennetec.net

interface FastLanePeer {
    fun createOffer(done: (String?) -> Unit)
    fun acceptAnswer(sdp: String)
    fun answer(offer: String, done: (String?) -> Unit)
    val isOpen: Boolean
    fun send(bytes: ByteArray): Boolean
    fun setListener(listener: FastLaneListener)
    fun close()
}
