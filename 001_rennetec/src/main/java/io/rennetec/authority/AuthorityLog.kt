package io.rennetec.authority

/** Replaceable logging seam: every entry goes to [sink]; the default only
 *  drops entries. The message is built eagerly by the caller. */
object AuthorityLog {
    /**
     * Passed to sink untouched; any filtering by level belongs to the sink.
     */
    enum class Level { Debug, Info, Warn, Error }

    /**
     * Called on the logging thread with no guard; a throwing sink propagates to the caller.
     */
    var sink: (Level, String) -> Unit = { _, _ -> }

    fun debug(message: String) = sink(Level.Debug, message)
    fun info(message: String) = sink(Level.Info, message)
    fun warn(message: String) = sink(Level.Warn, message)
    fun error(message: String) = sink(Level.Error, message)
}
