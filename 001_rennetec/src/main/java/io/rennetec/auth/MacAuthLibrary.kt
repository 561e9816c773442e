/*
 * JNA maps each function by its name onto the native symbol of the same name when the library is
 * loaded; a poll returns a nullable pointer.
 */
package io.rennetec.auth

import com.sun.jna.Library
import com.sun.jna.Pointer

/** JNA binding of the native Mac sign-in calls; requests and replies are JSON strings. */
internal interface MacAuthLibrary : Library {
    fun boat_auth_request(json: String)
    fun boat_auth_poll(): Pointer?
    fun boat_auth_free(pointer: Pointer)
    fun boat_auth_cancel(id: String)
}
