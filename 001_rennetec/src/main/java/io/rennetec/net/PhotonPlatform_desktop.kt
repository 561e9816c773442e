/*
 * Supplies a single-thread coroutine dispatcher and, unless the photon.kmp.library system property
 * is already set, points it at the first native library file found on disk.
 */
package io.rennetec.net

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Built on first access; the daemon thread lets the JVM exit without the executor being shut down.
 */
internal val photonNetworkDispatcher: CoroutineDispatcher by lazy {
    val service = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "boatbrawl-photon").apply { isDaemon = true }
    }
    service.asCoroutineDispatcher()
}

suspend fun preparePhotonPlatform() {
    if (System.getProperty("photon.kmp.library") != null) return
    val library = System.mapLibraryName("photon_kmp")
    // Any OS name containing neither mac nor win falls back to linux.
    val operating = System.getProperty("os.name").lowercase(Locale.ROOT)
    val platform = when {
        operating.contains("mac") -> "macos"
        operating.contains("win") -> "windows"
        else -> "linux"
    }
    // Packaged resources first, then local build outputs.
    val candidates = listOfNotNull(
        System.getProperty("compose.application.resources.dir")?.let { File(it, library) },
        File("photon-realtime/build/native/$platform", library),
        File("../photon-realtime/build/native/$platform", library),
    )
    // If no candidate file exists, the property stays unset.
    candidates.firstOrNull(File::isFile)?.let {
        System.setProperty("photon.kmp.library", it.absolutePath)
    }
}
