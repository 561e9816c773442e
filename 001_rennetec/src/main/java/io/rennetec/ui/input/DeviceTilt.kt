package io.rennetec.ui.input

/**
 * Device tilt steering: exposes whether tilt is [available] and the current [steer] value.
 */
object DeviceTilt {
    var available: Boolean = false
        private set
    var steer: Float = 0f
        private set
    /**
     * These are empty stubs, so available stays false and steer stays 0 whatever is passed in.
     */
    fun start(fullLockDegrees: Float) {}
    fun stop() {}
    fun recalibrate() {}
}
