package io.rennetec.editor

/** Orders arena items by descending index. */
class ArenaItemDescendingIndexOrder<T> : Comparator<T> {
    /**
     * Arguments are swapped so higher indices sort first, e.g. 5, 3, 0.
     */
    override fun compare(a: T, b: T): Int =
        (b as ArenaItem).indexOrZero().compareTo((a as ArenaItem).indexOrZero())
}
