/*
 * Holds a LAN host's match state: a coroutine scope, an optional room with its started flag, and a
 * mutex.
 */
package io.rennetec.authority

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaRoster
import io.rennetec.net.Codec
import io.rennetec.net.nowMs
import io.rennetec.settings.GamerTags
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The in-process match authority for a LAN host.
 */
class LanHost(transport: LanTransport, externalScope: CoroutineScope? = null) {
    /**
     * Uses the caller's scope when one is given; otherwise makes its own, whose SupervisorJob
     * keeps one failed child coroutine from cancelling its siblings.
     */
    private val scope = externalScope ?: CoroutineScope(SupervisorJob())

    /**
     * Starts null, meaning no room exists yet.
     */
    private var room: MatchRoom? = null
    private var roomStarted = false
    private val roomLock = Mutex()


    private companion object {
    }
}
