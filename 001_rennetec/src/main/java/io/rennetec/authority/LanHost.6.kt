package io.rennetec.authority

import io.rennetec.net.Codec
import io.rennetec.net.ServerBye
import io.rennetec.net.ServerEnvelope
import io.rennetec.net.ServerPong
import io.rennetec.net.nowMs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Hosts a LAN room on this device. Each guest is wired to a real [Seat];
 * its outbound bytes are relayed through a per-guest channel.
 *
 * @param scope coroutine scope the relayed seat connections run in.
 */
internal class LanHost(
    private val scope: CoroutineScope,
) {
    private companion object

    private val guests = HashMap<Int, Channel<ByteArray>>()
    private val guestsLock = Mutex()

}
