/*
 * Receives open, incoming-bytes and close events; handed to a FastLanePeer through setListener.
 */
package io.rennetec.net

interface FastLaneListener {
    fun onOpen()
    fun onMessage(bytes: ByteArray)
    fun onClosed()
}
