/*
 * Sends legal-page URLs to a macOS native library loaded once through JNA, returning false when
 * the URL is rejected, the OS isn't macOS, no library file exists, or loading or calling it
 * throws.
 */
package io.rennetec.ui.components

import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File

/** Opens legal pages through the bundled native reader on macOS; returns false when it can't be used. */
internal fun platformOpenLegalPage(url: String): Boolean {
    if (!isBoatBrawlLegalUrl(url)) return false
    return try {
        // The lazy lookup runs once, and a null result is cached, so later calls also return
        // false.
        val reader = macLegalReader ?: return false
        reader.boat_legal_open(url)
        true
    } catch (_: Exception) {
        false
    } catch (_: LinkageError) {
        false
    }
}

private val macLegalReader: MacLegalReaderLibrary? by lazy {
    if (!System.getProperty("os.name").contains("mac", ignoreCase = true)) return@lazy null
    val candidates = listOfNotNull(
        System.getProperty("boatbrawl.purchases.library")?.let { File(it) },
        System.getProperty("compose.application.resources.dir")?.let { File(it, "libBoatPurchases.dylib") },
    )
    runCatching {
        // The path from the system property is tried before the dylib in the resources directory,
        // and the first existing file is loaded.
        candidates.firstOrNull { it.isFile }?.let {
            Native.load(it.absolutePath, MacLegalReaderLibrary::class.java)
        }
    }.getOrNull()
}

private interface MacLegalReaderLibrary : Library {
    fun boat_legal_open(url: String)
}
