/*
 * Finishes fast-lane setup for one phone once an SDP offer has been produced. The offer is sent
 * through the host's sendTo, or else the peer is torn down.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope

internal class PhoneLaneOfferSender(
    private val offer: String?,
    private val host: PhonePadHost,
    private val phone: PhonePadHost.Phone,
    private val peer: FastLanePeer,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The map lookup compares by reference, so a different Phone object registered under the same
     * id counts as a replacement.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Only send the offer if the phone is still the registered one; otherwise drop the peer.
        if (offer != null && host.phones[phone.id] === phone) {
            host.sendTo(phone, PhonePadProtocol.sdp("offer", offer), false)
        } else {
            // The peer is closed when the offer is null or the phone was replaced.
            peer.close()
            // Clears the phone's peer only if it is still this one, so a newer peer is kept.
            if (phone.peer === peer) {
                phone.peer = null
            }
        }
    }
}
