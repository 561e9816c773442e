/*
 * Keeps one session string in a file under the user's home directory, encrypted with Windows DPAPI
 * so that only the same user can decrypt it. Load returns null when there is no file, save goes
 * through a temporary sibling that is then moved into place, and clear deletes the file.
 */
package io.rennetec.auth

import com.sun.jna.platform.win32.Crypt32Util

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal object WindowsDpapiSessionStore : DesktopSessionStore {
    private val path: Path = Path.of(
        System.getProperty("user.home"),
        ".rennetec",
        "auth-session.bin"
    )

    override fun load(): String? {
        if (!Files.exists(path)) return null
        val encrypted = Files.readAllBytes(path)
        // Decryption throws if the bytes come from another user or are damaged.
        return String(Crypt32Util.cryptUnprotectData(encrypted), StandardCharsets.UTF_8)
    }

    override fun save(value: String) {
        Files.createDirectories(path.parent)
        val encrypted = Crypt32Util.cryptProtectData(value.toByteArray(StandardCharsets.UTF_8))
        val temporary = path.resolveSibling("${path.fileName}.tmp")
        // Writing the temporary file first means a crash mid-write cannot leave a half-written
        // session file at the real path.
        Files.write(temporary, encrypted)
        // Falls back to a plain replace when an atomic move isn't possible.
        runCatching {
            Files.move(
                temporary,
                path,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }.getOrElse {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    override fun clear() {
        Files.deleteIfExists(path)
    }
}
