/*
 * Holds at most one pending uid and a set of deleted uids, and begin, finish and acceptsToken
 * change them without locking. A failed deletion clears the pending uid without marking it
 * deleted, so tokens for that uid are accepted again.
 */
package io.rennetec.auth

/**
 * Tracks one account deletion at a time. While a uid is being deleted, and after it was deleted,
 * no token for it is accepted, so a late sign-in cannot bring the account back.
 */
internal class AccountDeletion {
    private var pending: String? = null
    private val deleted = HashSet<String>()

    /** False while another deletion is pending. */
    fun begin(uid: String): Boolean {
        if (pending != null) return false
        pending = uid
        return true
    }

    /** True only for the pending uid; a repeated or mismatched call changes nothing. */
    fun finish(uid: String, succeeded: Boolean): Boolean {
        if (pending != uid) return false
        pending = null
        if (succeeded) deleted += uid
        return true
    }

    fun acceptsToken(uid: String): Boolean = uid != pending && uid !in deleted
}
