package io.rennetec.editor

import java.io.File
import java.util.Locale

/**
 * Reads and writes arena map files under `~/.rennetec/arenas/`.
 *
 * The directory is reached through `System.getProperty("user.home")`. Every access is guarded, so a
 * missing or unreadable home directory degrades to an empty library rather than a crash.
 */
object ArenaStore {

    private const val EXTENSION = ".arena"
    private const val ACTIVE_FILE = ".active"

    /** Characters that cannot appear in a portable file name, whatever the host operating system. */
    private val INVALID_CHARACTERS = charArrayOf('/', '\\', ':', '*', '?', '"', '<', '>', '|', '\n', '\r')

    /** The JVM home, or null when the property cannot be read. */
    private val home: String?
        get() = runCatching { System.getProperty("user.home") }.getOrNull()

    /**
     * Resolved once; a home directory that appears later in the process is not picked up.
     */
    private val root: File? by lazy { home?.let { File(it, ".rennetec") } }

    private val directory: File? by lazy { root?.let { File(it, "arenas") } }

    /**
     * Whether the editing UI should be offered. Enabled when `-Drennetec.editor` is `1`, `true` or
     * `yes`, or when a `~/.rennetec/editor` marker file exists.
     */
    val isEditorEnabled: Boolean by lazy {
        // A property that is unset or empty, or any value other than 1, true or yes, leaves only
        // the marker file able to enable the editor.
        val flag = runCatching { System.getProperty("rennetec.editor") }.getOrNull()?.trim()?.lowercase(Locale.ROOT)
        val property = flag == "1" || flag == "true" || flag == "yes"
        val marker = runCatching { root?.let { File(it, "editor").exists() } ?: false }.getOrDefault(false)
        property || marker
    }

    /** Human-readable location, for surfacing where maps live. */
    val location: String
        get() = directory?.path ?: "unavailable"

    /** The saved map names, sorted, without their extension. */
    fun list(): List<String> = runCatching {
        // A null directory, an unreadable listing and an empty folder all yield an empty list.
        directory?.listFiles()
            ?.filter { it.isFile && it.name.endsWith(EXTENSION) }
            ?.map { it.name.removeSuffix(EXTENSION) }
            ?.sorted()
            .orEmpty()
    }.getOrDefault(emptyList())

    /** The raw text for [name], or null when there is no such map. */
    fun read(name: String): String? = runCatching {
        fileFor(name)?.takeIf { it.isFile }?.readText()
    }.getOrNull()

    /**
     * Writes [text] as [name], returning null on success or a human-readable error.
     */
    fun write(name: String, text: String): String? {
        val file = fileFor(name) ?: return "No writable home directory"
        return try {
            // Creating the directory first lets the very first save succeed on a machine where
            // `~/.rennetec/arenas` does not yet exist yet.
            file.parentFile?.mkdirs()
            file.writeText(text)
            null
        } catch (expected: Throwable) {
            "Could not save to ${file.path}: ${expected.message}"
        }
    }

    fun delete(name: String) {
        runCatching {
            fileFor(name)?.delete()
            // Clearing the pointer when the deleted map was active stops the getter from returning
            // a name that no longer resolves to a file.
            if (activeName == name) activeName = null
        }
    }

    /** The name of the active map, or null when none is set. */
    var activeName: String?
        get() = runCatching {
            // Whitespace-only content reads as null, so an emptied pointer file is treated as
            // having no active map.
            activeFile()?.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        set(value) {
            runCatching {
                // With no home directory the setter does nothing, so a later read of activeName
                // still returns null.
                val file = activeFile() ?: return@runCatching
                if (value == null) {
                    file.delete()
                } else {
                    file.parentFile?.mkdirs()
                    file.writeText(value)
                }
            }
        }

    private fun activeFile(): File? = directory?.let { File(it, ACTIVE_FILE) }

    /** Guards against path traversal and filesystem-invalid names before they become real file paths. */
    private fun fileFor(name: String): File? {
        val clean = name.trim()
        // Names starting with a dot are refused so a map can never be saved as, or overwrite, the
        // hidden `.active` pointer file or resolve to `.` and `..`.
        if (clean.isEmpty() || clean.any { it in INVALID_CHARACTERS } || clean.startsWith(".")) return null
        return directory?.let { File(it, clean + EXTENSION) }
    }
}
