/*
 * JNA binds each method by name to a native function, and poll may return null.
 */
package io.rennetec.purchases

import com.sun.jna.Library
import com.sun.jna.Pointer

interface MacPurchaseLibrary : Library {
    fun boat_purchases_request(json: String)
    fun boat_purchases_poll(): Pointer?
    fun boat_purchases_free(pointer: Pointer)
}
