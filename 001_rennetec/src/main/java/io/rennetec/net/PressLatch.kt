package io.rennetec.net

/**
 * Counter-based latching for tap buttons. Taps arrive between send ticks, so each
 * button's press *count* is tracked rather than a current level — a quick tap that
 * starts AND ends before the next send tick still produces one edge.
 *
 * [consumed] marks the count already delivered; [shownDown] is what we last
 * reported, used to close a rising edge the moment the held level drops.
 */
internal class PressLatch {
    private var consumed = -1
    private var shownDown = false

    fun level(held: Boolean, count: Int): Boolean {
        // Counts already seen before the first call never produce an edge.
        if (consumed < 0) consumed = count // the first call establishes the
                                           // latch baseline
        val pending = count > consumed
        val down = when {
            // A tap that was already shown down and is no longer held reports up for one call
            // without consuming the count, so the next call reports it again.
            pending && shownDown && !held -> false // the held part of a fast tap ended
            else -> held || pending
        }
        // The count is consumed only once it has been reported down, so a pending tap is never
        // dropped.
        if (down && pending) consumed = count
        shownDown = down
        return down
    }
}
