package io.rennetec.game

/**
 * A horizontal stretch of cells from [ix0] to [ix1], all at one [elevation].
 * Used when merging blocked cells.
 */
data class Run(val ix0: Int, val ix1: Int, val elevation: Float)
