/*
 * JNA bindings to the macOS keychain calls that find, add, update and delete generic passwords;
 * each returns a native status code, zero meaning success.
 */
package io.rennetec.auth

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

internal interface MacSecurity : Library {
    /**
     * Names go in as bytes with explicit lengths, and results come back through the by-reference
     * outputs.
     */
    fun SecKeychainFindGenericPassword(
        keychainOrArray: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray,
        passwordLength: IntByReference,
        passwordData: PointerByReference,
        itemRef: PointerByReference
    ): Int

    fun SecKeychainAddGenericPassword(
        keychain: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray,
        passwordLength: Int,
        passwordData: ByteArray,
        itemRef: PointerByReference
    ): Int

    /**
     * Password data handed back by a find call is native memory and is released through this call.
     */
    fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer): Int
    fun SecKeychainItemDelete(itemRef: Pointer): Int
    fun SecKeychainItemModifyAttributesAndData(itemRef: Pointer, attrList: Pointer?, length: Int, data: ByteArray): Int
}
