/*
 * Holds an offset that retarget sets and advance pulls toward zero like a damped spring; reset
 * clears both offset and velocity.
 */
package io.rennetec.net

/** Exponential-spring remainder that decays a correction offset toward zero. */
class DampedCorrection(private val omega: Float = 25f) {
    var offset: Float = 0f
        private set
    private var velocity = 0f

    fun retarget(offset: Float) { this.offset = offset }
    fun advance(seconds: Float) {
        // A negative step counts as zero, leaving the state unchanged.
        val dt = seconds.coerceAtLeast(0f)
        val decay = kotlin.math.exp((-omega * dt).toDouble()).toFloat()
        val tangent = velocity + omega * offset
        offset = (offset + tangent * dt) * decay
        velocity = (velocity - omega * tangent * dt) * decay
    }
    fun reset() { offset = 0f; velocity = 0f }
}
