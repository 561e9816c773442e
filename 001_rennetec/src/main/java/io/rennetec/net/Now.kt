package io.rennetec.net

/** Wall-clock milliseconds. */
fun nowMs(): Long = System.currentTimeMillis()
