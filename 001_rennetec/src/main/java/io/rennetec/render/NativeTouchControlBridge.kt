package io.rennetec.render

import io.rennetec.ui.hud.TouchControlTarget

/** Active native touch-control sink: forwards stick, fire and button input from native touch
 * handling to whichever controller is currently bound. */
object NativeTouchControlBridge {
    private var nextToken = 0L

    @Volatile
    private var binding: Binding? = null

    @Volatile
    var tiltSteer: Float = 0f

    fun bind(
        onDrive: (Float, Float) -> Unit,
        onFireHeld: (Boolean) -> Unit,
        onReset: () -> Unit,
        onButton: (TouchControlTarget, Boolean) -> Unit = { _, _ -> },
    ): Long {
        // The displaced binding is reset after the swap, so its held inputs are released without
        // routing to the new one.
        val previous = binding
        // Tokens only increase, so a stale owner can never unbind a newer binding.
        val token = ++nextToken
        val next = Binding(token, onDrive, onFireHeld, onButton, onReset)
        binding = next
        previous?.onReset?.invoke()
        return token
    }

    fun unbind(token: Long) {
        // Only the binding that owns this token may be removed.
        val removed = binding?.takeIf { it.token == token }?.also { binding = null }
        // Reset runs after the binding is cleared, so it cannot route back into this object.
        removed?.onReset?.invoke()
    }
    fun isBound(): Boolean = binding != null

    fun updateDrive(x: Float, y: Float): Boolean {
        // Each update reads the volatile binding once, so a concurrent rebind cannot split one
        // call across two controllers.
        val active = binding ?: return false
        // Axes are clamped to -1..1 whatever native touch handling reports.
        active.onDrive(x.coerceIn(-1f, 1f), y.coerceIn(-1f, 1f))
        return true
    }
    
    fun updateFireHeld(held: Boolean): Boolean {
        val active = binding ?: return false
        active.onFireHeld(held)
        return true
    }

    fun updateButtonHeld(button: TouchControlTarget, held: Boolean): Boolean {
        val active = binding ?: return false
        active.onButton(button, held)
        return true
    }

    /**
     * Returns false when nothing is bound; callers can tell whether input was delivered.
     */
    fun reset(): Boolean {
        val active = binding ?: return false
        active.onReset()
        return true
    }

    private class Binding(
        val token: Long,
        val onDrive: (Float, Float) -> Unit,
        val onFireHeld: (Boolean) -> Unit,
        val onButton: (TouchControlTarget, Boolean) -> Unit, 
        val onReset: () -> Unit,
    )
    
    // --- Touch Control Layout Constants ---
    // Size of the touch stick in design units.
    const val STICK_SIZE_DESIGN = 176f 
    
    // Maximum stick travel from its centre in design units.
    const val STICK_RANGE_DESIGN = 44f 
    
    // Touch hit radius of the stick in design units.
    const val STICK_HIT_RADIUS_DESIGN = 109.12f 
    
    // Scale applied to get the fire button's hit radius.
    const val FIRE_HIT_RADIUS_SCALE = 0.62f
    
    // Analog stick centre dead zone.
    const val AXIS_DEAD_ZONE = 0.12f
}
