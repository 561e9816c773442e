/*
 * Runs one native sign-in at a time. authenticate sends the native library a JSON request tagged
 * with a fresh id, then polls the library's reply queue until a reply with that id arrives. The
 * mutex lets only one request be outstanding at a time. The finally block cancels the request
 * whether it completes, fails or the coroutine is cancelled. The library loads lazily from a path
 * given as a system property or from the application's resources directory.
 */
package io.rennetec.auth

import com.sun.jna.Native
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Runs sign-in through the native Mac auth library. */
object MacNativeAuth {
    private val mutex = Mutex()

    private val library: MacAuthLibrary by lazy {
        val directory = System.getProperty("compose.application.resources.dir")
        val candidates = listOf(
            System.getProperty("boatbrawl.purchases.library")?.let(::File),
            directory?.let { File(it, "libBoatPurchases.dylib") },
        ).filterNotNull()
        // The system property path is tried first; if neither candidate is an existing file, the
        // first access throws with a message for the user.
        val library = candidates.firstOrNull(File::isFile)
            ?: error("The Mac sign-in component is missing. Please reinstall BoatBrawl.")
        Native.load(library.absolutePath, MacAuthLibrary::class.java)
    }

    suspend fun authenticate(provider: AccountProvider): JsonObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            val id = UUID.randomUUID().toString()
            library.boat_auth_request(
                buildJsonObject {
                    put("id", id)
                    // Any provider other than Apple is sent as Google.
                    put("provider", if (provider == AccountProvider.Apple) "Apple" else "Google")
                }.toString(),
            )

            try {
                awaitReply(id)
            } finally {
                library.boat_auth_cancel(id)
            }
        }
    }

    /** Polls the native library until the reply for [id] arrives, skipping replies to other requests. */
    private suspend fun awaitReply(id: String): JsonObject {
        while (true) {
            val pointer = library.boat_auth_poll()
            if (pointer == null) {
                // A null poll means no reply yet; waiting 50 ms keeps the loop from spinning, and
                // delay also lets coroutine cancellation end the wait.
                delay(50)
                continue
            }

            val text = try {
                pointer.getString(0, "UTF-8")
            } finally {
                library.boat_auth_free(pointer)
            }

            val reply = Json.parseToJsonElement(text).jsonObject
            // Replies carrying another id are dropped, such as one left over from an earlier
            // request.
            if (reply["id"]?.jsonPrimitive?.content != id) continue
            // A non-null error field becomes an IllegalStateException carrying its text.
            reply["error"]?.jsonPrimitive?.contentOrNull?.let { error(it) }
            return reply
        }
    }
}
