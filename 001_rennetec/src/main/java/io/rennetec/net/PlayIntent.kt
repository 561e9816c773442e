/*
 * Four distinct string constants, one per play intent.
 */
package io.rennetec.net

object PlayIntent {
    const val QUEUE = ""
    const val CREATE = "create"
    const val JOIN = "join"
    const val RECONNECT = "reconnect"
}
