/*
 * Bridges the app to a native macOS purchase library loaded through JNA, and exposes the store
 * price, a busy flag and a user-facing message as Compose state. Each operation launches a closure
 * on the main-thread scope. That closure gets the generation number current at launch. `identify`
 * and `signOut` increment that number, so closures can tell whether their result is stale.
 * `perform` sets `busy` and hands the command to a closure. `call` sends a JSON request tagged
 * with a random id and polls the library until the reply with that id arrives or the timeout
 * expires.
 */
package io.rennetec.purchases

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.sun.jna.Native

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object MacPurchases {
    val environment = MacPurchaseEnvironment(null)
    private val isMac = System.getProperty("os.name").contains("mac", ignoreCase = true)
    /**
     * SupervisorJob keeps one failing launch from cancelling the others, and Dispatchers.Main
     * keeps writes to the Compose state on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val mutex = Mutex()
    private var uid: String? = null
    /**
     * Generation counter: only `identify` and `signOut` increment it, while `perform` reads it
     * without changing it.
     */
    internal var revision = 0
    internal var identified = false

    var price by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)
        internal set

    /**
     * Each access on a non-Mac system throws. The explicit system-property path is tried before
     * the resources directory, and the first existing file is loaded.
     */
    internal val library: MacPurchaseLibrary by lazy {
        if (!isMac) throw IllegalStateException("Purchasing on Windows is not available yet. Your four free boats remain available.")
        val resources = System.getProperty("compose.application.resources.dir")
        val candidates = listOfNotNull(
            System.getProperty("boatbrawl.purchases.library")?.let(::File),
            resources?.let { File(it, "libBoatPurchases.dylib") },
        )
        val file = candidates.firstOrNull(File::isFile) ?: throw IllegalStateException("The Mac purchase component is missing. Please rebuild or reinstall BoatBrawl.")
        Native.load(file.absolutePath, MacPurchaseLibrary::class.java)
    }

    fun identify(value: String) {
        // The pre-increment gives this identity a generation different from any request already in
        // flight.
        val generation = ++revision
        uid = value
        identified = false
        price = null
        busy = false
        scope.launch(block = MacPurchasesIdentifyClosure(generation, value))
    }

    fun signOut() {
        val generation = ++revision
        uid = null
        identified = false
        price = null
        busy = false
        message = null
        // Outside macOS only the local state is reset and the native library is never touched.
        if (!isMac) return
        scope.launch(block = MacPurchasesSignOutClosure(generation))
    }

    /**
     * A blank price is treated as missing.
     */
    fun loadPrice() = perform("offerings", onSuccess = {
        price = it["price"]?.jsonPrimitive?.contentOrNull?.takeUnless(String::isBlank)
        if (price == null) message = "The store did not return a price. Please retry."
        if (environment.testStore && price != null) println("[BoatBrawl purchases] Test Store lifetime price loaded: $price (simulated; no charges)")
    })

    fun buy() {
        // Buying does nothing until a price has been loaded.
        if (price == null) return
        perform("purchase", onSuccess = {
            if (it["cancelled"]?.jsonPrimitive?.booleanOrNull == true) message = "Purchase cancelled. You have not unlocked the premium boats."
            else {
                PremiumBoats.updateEntitlement(it.active())
                if (environment.testStore) println("[BoatBrawl purchases] Simulated purchase completed; active=${it.active()}")
                // A reply that is not cancelled but reports inactive is treated as pending.
                if (!it.active()) message = "Purchase is pending confirmation. Restore purchases once the store confirms it."
            }
        })
    }

    fun restore(result: (Boolean, String?) -> Unit) {
        // Unlike `perform`, which drops the call silently, this reports the current access and an
        // explanation at once.
        if (busy) return result(PremiumBoats.hasAccess, "A store operation is already in progress.")
        perform("restore", onError = { result(PremiumBoats.hasAccess, it) }, onSuccess = { result(it.active(), null) })
    }

    private fun perform(command: String, onError: (String) -> Unit = {}, onSuccess: (JsonObject) -> Unit) {
        // A call made while busy is dropped without invoking `onError`.
        if (busy) return
        val generation = revision
        // The uid is captured now, so a later `identify` does not change who this request is for.
        val customer = uid
        busy = true
        message = null
        scope.launch(block = MacPurchasesPerformClosure2(generation, onSuccess, customer, command, onError))
    }

    internal suspend fun call(command: String, customer: String?): JsonObject = withContext(Dispatchers.IO) {
        // The random id is what lets the polling loop match the reply to this request.
        val id = UUID.randomUUID().toString()
        val request = buildJsonObject {
            put("id", id)
            put("command", command)
            put("key", environment.key)
            customer?.let { put("uid", environment.customerId(it)) }
        }
        library.boat_purchases_request(request.toString())
        // A purchase may wait five minutes and other commands 45 seconds; on expiry `withTimeout`
        // throws TimeoutCancellationException.
        withTimeout(if (command == "purchase") 300_000L else 45_000L) {
            // Poll the native component until the reply carrying this request's id arrives.
            var reply: JsonObject? = null
            while (reply == null) {
                val pointer = library.boat_purchases_poll()
                if (pointer == null) {
                    delay(50)
                    continue
                }
                reply = try {
                    Json.parseToJsonElement(pointer.getString(0, "UTF-8")).jsonObject
                } finally {
                    // The native string is freed even when parsing throws.
                    library.boat_purchases_free(pointer)
                }
                // A reply for another id has already been freed and is discarded here, not
                // re-queued.
                if (reply["id"]?.jsonPrimitive?.content != id) reply = null
            }
            // A non-null `error` field becomes an IllegalStateException carrying that text.
            reply!!.also { value -> (value["error"]?.jsonPrimitive?.contentOrNull)?.let { error(it) } }
        }
    }

}
