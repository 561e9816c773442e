package io.rennetec.render

/** A pixel rectangle with a top-left origin. */
data class ViewportRect(val x: Int, val y: Int, val width: Int, val height: Int) {
    /** The rectangle's bottom edge measured from the bottom of a target [targetHeight] pixels tall (GL's origin). */
    fun glY(targetHeight: Int): Int = targetHeight - y - height
}
