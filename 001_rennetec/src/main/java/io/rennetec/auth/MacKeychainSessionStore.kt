/*
 * Keeps one session string as a generic password in the macOS keychain under a fixed service and
 * account pair, loading the Security and CoreFoundation frameworks through JNA on first use. Each
 * public operation starts with find, which returns the item reference together with its data
 * buffer and length. Whoever calls find must free that buffer with SecKeychainItemFreeContent and
 * release the item with CFRelease. save updates an existing item in place or else adds a new one.
 * load returns null and clear does nothing when no item exists, while any other failing status
 * throws IllegalStateException.
 */
package io.rennetec.auth

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.charset.StandardCharsets

/**
 * Stores the signed-in session as a generic password in the macOS keychain.
 */
object MacKeychainSessionStore : DesktopSessionStore {
    private const val Service = "com.xcelaudit.boatbrawl.firebase"
    private const val Account = "current-user"
    private const val Success = 0
    private const val ItemNotFound = -25300

    /**
     * Holds the out-parameters filled by the lookup; the data buffer and item reference are native
     * resources owned by the caller of find.
     */
    private data class KeychainEntry(
        val length: IntByReference,
        val data: PointerByReference,
        val item: PointerByReference,
    )

    private val security: MacSecurity by lazy {
        Native.load("/System/Library/Frameworks/Security.framework/Security", MacSecurity::class.java)
    }

    private val coreFoundation: MacCoreFoundation by lazy {
        Native.load("/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation", MacCoreFoundation::class.java)
    }

    override fun load(): String? {
        val entry = find() ?: return null
        return try {
            // The keychain buffer carries no terminator, so the byte count from the lookup bounds
            // the copy.
            val bytes = entry.data.value.getByteArray(0, entry.length.value)
            String(bytes, StandardCharsets.UTF_8)
        } finally {
            security.SecKeychainItemFreeContent(null, entry.data.value)
            coreFoundation.CFRelease(entry.item.value)
        }
    }

    override fun save(value: String) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        find()?.also { existing ->
            security.SecKeychainItemFreeContent(null, existing.data.value)
            val status = security.SecKeychainItemModifyAttributesAndData(
                existing.item.value,
                null,
                bytes.size,
                bytes,
            )
            // The item is released before the status check so that a failed update still frees the
            // reference.
            coreFoundation.CFRelease(existing.item.value)
            check(status == Success) { "Keychain update failed ($status)" }
            return
        }

        val service = Service.toByteArray(StandardCharsets.UTF_8)
        val account = Account.toByteArray(StandardCharsets.UTF_8)
        val item = PointerByReference()
        val status = security.SecKeychainAddGenericPassword(
            null,
            service.size,
            service,
            account.size,
            account,
            bytes.size,
            bytes,
            item,
        )
        // The item reference may stay null when adding fails, so the release is null-safe.
        item.value?.let(coreFoundation::CFRelease)
        check(status == Success) { "Keychain save failed ($status)" }
    }

    override fun clear() {
        val existing = find() ?: return
        security.SecKeychainItemFreeContent(null, existing.data.value)
        val status = security.SecKeychainItemDelete(existing.item.value)
        coreFoundation.CFRelease(existing.item.value)
        check(status == Success) { "Keychain delete failed ($status)" }
    }

    private fun find(): KeychainEntry? {
        val service = Service.toByteArray(StandardCharsets.UTF_8)
        val account = Account.toByteArray(StandardCharsets.UTF_8)
        val length = IntByReference()
        val data = PointerByReference()
        val item = PointerByReference()
        val status = security.SecKeychainFindGenericPassword(
            null,
            service.size,
            service,
            account.size,
            account,
            length,
            data,
            item,
        )
        // A missing item is a normal state, not an error, so callers get null instead of an
        // exception.
        if (status == ItemNotFound) return null
        check(status == Success) { "Keychain lookup failed ($status)" }
        return KeychainEntry(length, data, item)
    }
}
