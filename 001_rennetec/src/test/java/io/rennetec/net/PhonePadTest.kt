/*
 * Connects a PhonePadHost screen and a PhonePadClient phone through the stub server's /pad relay.
 * The phone joins with the screen's code once the host reports Ready. Its stick and fire input
 * must appear in the screen's readings, and a rumble sent from the screen must reach the phone's
 * onBuzz callback. Closing the phone must bring connectedPhones back to zero.
 */
package io.rennetec.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.stubServer

class PhonePadTest {
    @Test
    fun phoneInputReachesTheScreenAndTheScreenBuzzesThePhone() = runBlocking {
        val server = stubServer(0).start()
        val relay = "ws://127.0.0.1:${server.engine.resolvedConnectors().first().port}/pad"
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val screen = PhonePadHost(scope, relay)
        val code = withTimeout(10_000) { while (screen.status !is PhonePadHost.Status.Ready) delay(20); (screen.status as PhonePadHost.Status.Ready).code }
        val buzz = CompletableDeferred<Int>()
        val phone = PhonePadClient(scope, code.lowercase(), "Bo", onBuzz = { ms, _ -> buzz.complete(ms) }, relayUrl = relay)
        phone.setStick(0.5f, -1f)
        phone.setFire(true)
        val pad = withTimeout(10_000) {
            // Fire shows up as jump in the reading, so the loop waits until both steer and jump
            // match what the phone sent.
            while (screen.readings().firstOrNull()?.state?.let { it.steer == 0.5f && it.jump } != true) delay(20)
            screen.readings().single()
        }
        assertEquals("phone-1", pad.id)
        screen.rumble(pad.id, 5_000, 0.8f)
        // The 5000 ms rumble is expected to arrive at the phone as 1000 ms.
        assertEquals(1_000, withTimeout(10_000) { buzz.await() })
        phone.close()
        withTimeout(10_000) { while (screen.connectedPhones != 0) delay(20) }
        screen.close()
        scope.cancel()
        server.stop(0, 0)
    }
}
