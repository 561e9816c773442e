/*
 * JNA maps CFRelease by name; it takes a CoreFoundation reference passed as a raw Pointer.
 */
package io.rennetec.auth

import com.sun.jna.Library
import com.sun.jna.Pointer

/** JNA binding of the one CoreFoundation call the keychain store needs. */
internal interface MacCoreFoundation : Library {
    fun CFRelease(ref: Pointer)
}
