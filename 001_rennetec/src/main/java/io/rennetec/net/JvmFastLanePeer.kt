/*
 * Wraps one WebRTC peer connection carrying a single data channel that drops rather than
 * retransmits, and turns its asynchronous callbacks into an offer/answer, send and close API. The
 * offering side calls createOffer and later acceptAnswer, while the answering side calls answer.
 * Both routes get their SDP through describe, which applies the local description and releases it
 * via deliverDescription once ICE gathering completes or a timer fires. Channel events flow from
 * adopt into reportOpen and reportClosed, whose atomic flags let the listener see each event at
 * most once. The listener should be set before negotiation, because events that arrive while it is
 * null are not replayed.
 */
package io.rennetec.net

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.PortAllocatorConfig
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** One peer connection with a single unreliable, unordered data channel. */
internal class JvmFastLanePeer(factory: PeerConnectionFactory, private val settings: JvmFastLaneSettings) : FastLanePeer {
    /**
     * Set only by close; once true, isOpen is false and reportOpen does nothing.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Connection failure, a channel CLOSED event and close() can all report closure, but this flag
     * lets only the first one reach the listener.
     */
    private val reportedClosed = AtomicBoolean(false)
    private val reportedOpen = AtomicBoolean(false)
    /**
     * Written from binding callbacks in adopt and read by send on the caller's thread, hence
     * volatile.
     */
    @Volatile private var channel: RTCDataChannel? = null
    @Volatile private var listener: FastLaneListener? = null

    // Single-shot guard for the gather notification. onIceGatheringChange fires on the binding's
    // own event thread while the timeout timer fires on `timers` — this lock is what guarantees
    // done() runs exactly once instead of racing on a plain `var`.
    private val gatherLock = Any()
    /**
     * Holds the done callback between a successful setLocalDescription and delivery.
     */
    private var pendingDescription: ((String?) -> Unit)? = null

    private val connection: RTCPeerConnection = run {
        val config = RTCConfiguration().apply {
            // Each STUN URL becomes its own ICE server; an empty list configures none.
            iceServers = settings.stunUrls.map { url -> RTCIceServer().apply { urls = listOf(url) } }
            bundlePolicy = RTCBundlePolicy.MAX_BUNDLE
            portAllocatorConfig = PortAllocatorConfig(settings.minPort, settings.maxPort, 8)
        }
        factory.createPeerConnection(config, object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) = Unit
            override fun onIceGatheringChange(state: RTCIceGatheringState) {
                if (state == RTCIceGatheringState.COMPLETE) deliverDescription()
            }
            override fun onDataChannel(dataChannel: RTCDataChannel) { adopt(dataChannel) }
            override fun onConnectionChange(state: RTCPeerConnectionState) {
                // Reports closure without setting closed, so close() can still tear down
                // afterwards.
                if (state == RTCPeerConnectionState.FAILED || state == RTCPeerConnectionState.CLOSED) reportClosed()
            }
        }) ?: throw IllegalStateException("WebRTC refused the peer connection configuration")
    }

    override val isOpen: Boolean
        get() = !closed.get() && channel?.state == RTCDataChannelState.OPEN

    override fun setListener(listener: FastLaneListener) { this.listener = listener }

    override fun createOffer(done: (String?) -> Unit) {
        // The offer creator owns the data channel: unordered and fire-and-forget is the fast lane.
        val init = RTCDataChannelInit().apply {
            ordered = false
            maxRetransmits = 0
        }
        // The channel is adopted before the offer is created so that the offer SDP describes it.
        adopt(connection.createDataChannel(FastLaneConfig.CHANNEL_LABEL, init))
        connection.createOffer(RTCOfferOptions(), describe(done))
    }

    override fun acceptAnswer(sdp: String) {
        // Because the result is ignored, a rejected answer shows up only as a channel that never
        // opens or a connection state change.
        connection.setRemoteDescription(
            RTCSessionDescription(RTCSdpType.ANSWER, sdp),
            ignoreResult(),
        )
    }

    override fun answer(offer: String, done: (String?) -> Unit) {
        connection.setRemoteDescription(
            RTCSessionDescription(RTCSdpType.OFFER, offer),
            object : SetSessionDescriptionObserver {
                // The answer can only be created after the remote offer is applied.
                override fun onSuccess() { connection.createAnswer(RTCAnswerOptions(), describe(done)) }
                override fun onFailure(error: String) { done(null) }
            },
        )
    }

    // The fast lane is best-effort by design: anything that could block means the datagram is dropped.
    override fun send(bytes: ByteArray): Boolean {
        val dc = channel ?: return false
        // For example, a payload one byte over MAX_DATAGRAM_BYTES returns false without touching
        // the channel.
        if (!isOpen || bytes.size > FastLaneConfig.MAX_DATAGRAM_BYTES) return false
        // For example, with 70,000 bytes already queued (over 65,536), the datagram is refused at
        // once.
        if (dc.bufferedAmount > MAX_BUFFERED_BYTES) return false   // backpressure: shed load, never stall
        // The true flag marks the buffer as binary; any exception from send becomes false.
        return runCatching { dc.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), true)) }.isSuccess
    }

    override fun close() {
        // compareAndSet makes close idempotent, so the second and later calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        // Unregistering first keeps the channel's own CLOSED event out of this peer during
        // teardown, and each step is wrapped so a failure does not skip the rest.
        runCatching { channel?.unregisterObserver() }
        runCatching { channel?.close() }
        runCatching { connection.close() }
        reportClosed()
    }

    /** Waits for ICE gathering to finish (so the SDP carries the bound address), then delivers it. */
    private fun describe(done: (String?) -> Unit) = object : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) {
            connection.setLocalDescription(description, object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    // The callback is stored before the state is checked, so a COMPLETE event
                    // landing in between still finds it.
                    synchronized(gatherLock) { pendingDescription = done }
                    if (connection.iceGatheringState == RTCIceGatheringState.COMPLETE) deliverDescription()
                    // If gathering stalls, deliver the partial SDP after two seconds rather than waiting on.
                    else JvmFastLane.timers.schedule({ deliverDescription() }, FastLaneConfig.GATHER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                }
                override fun onFailure(error: String) { done(null) }
            })
        }
        override fun onFailure(error: String) { done(null) }
    }

    private fun deliverDescription() {
        // The callback is taken and cleared under the lock, so whichever trigger runs second gets
        // null and returns.
        val callback = synchronized(gatherLock) { pendingDescription.also { pendingDescription = null } } ?: return
        // A missing local description delivers null; otherwise the SDP passes through advertise
        // with the configured publicIp, which may be null.
        callback(connection.localDescription?.sdp?.let { advertise(it, settings.publicIp) })
    }

    private fun adopt(dataChannel: RTCDataChannel) {
        // Replaces any earlier channel reference, so send always uses the latest channel.
        channel = dataChannel
        dataChannel.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(sentDataSize: Long) = Unit
            override fun onStateChange() {
                when (dataChannel.state) {
                    RTCDataChannelState.OPEN -> reportOpen()
                    RTCDataChannelState.CLOSED -> reportClosed()
                    else -> Unit
                }
            }
            override fun onMessage(buffer: RTCDataChannelBuffer) {
                // Copies the remaining bytes out because the listener receives a plain array.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                listener?.onMessage(bytes)
            }
        })
        // A channel that is already open when adopted gets no later OPEN state change, so it is
        // reported here.
        if (dataChannel.state == RTCDataChannelState.OPEN) reportOpen()
    }

    private fun reportOpen() {
        if (!closed.get() && reportedOpen.compareAndSet(false, true)) listener?.onOpen()
    }

    private fun reportClosed() {
        if (reportedClosed.compareAndSet(false, true)) listener?.onClosed()
    }

    private fun ignoreResult() = object : SetSessionDescriptionObserver {
        override fun onSuccess() = Unit
        override fun onFailure(error: String) = Unit
    }

    private companion object {
        // Anything queued past this is a peer that has stopped reading.
        const val MAX_BUFFERED_BYTES = 64 * 1024L
    }
}
