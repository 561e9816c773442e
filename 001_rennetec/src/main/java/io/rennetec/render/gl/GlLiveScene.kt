package io.rennetec.render.gl

import io.rennetec.game.InputController
import io.rennetec.game.Kart
import io.rennetec.render.NativeTouchControlBridge
import io.rennetec.render.gpu.ChaseCameraRig
import io.rennetec.render.gpu.GpuSceneFrame
import io.rennetec.render.gpu.SplitCameraRigs
import io.rennetec.render.gpu.SplitPane
import io.rennetec.settings.TouchControlLayout
import io.rennetec.settings.TouchPadLayout
import io.rennetec.settings.TouchScheme
import io.rennetec.ui.hud.TouchControlTarget

/**
 * Mutable live-scene state. Every field is `@Volatile` because it is read and written
 * from more than one thread.
 */
class GlLiveScene(
    @Volatile var scene: GlFrameState,
    @Volatile var input: InputController?,
    /** Pause callback. */
    @Volatile var onPause: (() -> Unit)?,
    @Volatile var touchControlsEnabled: Boolean,
    @Volatile var hudEnabled: Boolean = true,
    @Volatile var touchLayout: (() -> TouchControlLayout)? = null,
    @Volatile var touchScheme: (() -> TouchScheme)? = null,
    @Volatile var touchPad: (() -> TouchPadLayout)? = null,
) {
    @Volatile var splitViewers: List<Int> = emptyList()
    // Touch-stick state, applied by [syncTouchDrive].
    @Volatile var driveStickX = 0f
    @Volatile var driveStickY = 0f
    // Native touch binding token; 0 means no current binding.
    @Volatile var touchBindingToken: Long = 0L
    @Volatile var turnLeftHeld = false
    @Volatile var turnRightHeld = false
    @Volatile var brakeHeld = false

    /** Camera rigs kept across frames for smoothing. */
    private val cameraRig = ChaseCameraRig()
    private val paneRigs = SplitCameraRigs()

    /** Resolves the camera for one split-screen pane. */
    fun resolvedPane(index: Int, pane: SplitPane): GpuSceneFrame = paneRigs.resolve(index, pane)

    /** The live frame with its camera resolved by the chase camera rig. */
    fun resolvedFrame(state: GlFrameState): GpuSceneFrame {
        return state.frame.copy(
            camera = cameraRig.resolve(state.frame, state.snapshot),
        )
    }

    /**
     * Forwards the current touch stick / button / tilt state into the bound [InputController]
     * according to the active [TouchScheme]. No-op when [touchControlsEnabled] is false.
     */
    fun syncTouchDrive() {
        if (!touchControlsEnabled) return
        val target = input ?: return
        // With no scheme supplier the Stick scheme applies.
        when (touchScheme?.invoke() ?: TouchScheme.Stick) {
            TouchScheme.Stick -> {
                target.steer = touchAxis(driveStickX)
                target.throttle = touchAxis(driveStickY)
            }
            TouchScheme.Buttons -> {
                // Holding both turn buttons cancels to 0 steer.
                target.steer = (if (turnRightHeld) 1f else 0f) - (if (turnLeftHeld) 1f else 0f)
                // Buttons scheme has no forward glyph; throttle comes from [autoThrottle].
                target.throttle = autoThrottle()
            }
            TouchScheme.Tilt -> {
                target.steer = touchAxis(NativeTouchControlBridge.tiltSteer)
                target.throttle = autoThrottle()
            }
        }
    }

    /**
     * Auto-forward for Tilt / Buttons schemes. Brake overrides to reverse; otherwise drives
     * forward only while a touch binding is live, the match is running past the opening
     * countdown, and the player kart is alive.
     */
    private fun autoThrottle(): Float {
        // Brake is checked first so it yields reverse even with no binding, during the countdown,
        // or after the match ends.
        if (brakeHeld) return -1f
        // Without a live native binding, auto-forward stays off.
        if (touchBindingToken == 0L) return 0f
        val frame = scene.snapshot
        if (frame.matchOver || frame.openingCountdownSec > 0f) return 0f
        // If no player kart exists, throttle is 0.
        val player = frame.karts.firstOrNull(Kart::isPlayer) ?: return 0f
        return if (player.alive) 1f else 0f
    }

    fun setTouchDrive(x: Float, y: Float) {
        if (!touchControlsEnabled) return
        // The stick is clamped to [-1, 1] before being stored, so a later sync never sees an
        // out-of-range value.
        driveStickX = x.coerceIn(-1f, 1f)
        driveStickY = y.coerceIn(-1f, 1f)
        syncTouchDrive()
    }

    fun setTouchFireHeld(held: Boolean) {
        if (!touchControlsEnabled) return
        // Fire goes straight to the controller and does not need a sync.
        input?.let { it.actionHeld = held }
    }

    fun setTouchButtonHeld(button: TouchControlTarget, held: Boolean) {
        if (!touchControlsEnabled) return
        when (button) {
            TouchControlTarget.TurnLeft -> turnLeftHeld = held
            TouchControlTarget.TurnRight -> turnRightHeld = held
            TouchControlTarget.Brake -> brakeHeld = held
            // These targets keep no held flag here, so they return without syncing.
            TouchControlTarget.Fire, TouchControlTarget.Drive -> return
        }
        syncTouchDrive()
    }

    fun releaseTouchControls() {
        if (!touchControlsEnabled) return
        driveStickX = 0f
        driveStickY = 0f
        turnLeftHeld = false
        turnRightHeld = false
        brakeHeld = false
        // The controller is zeroed directly instead of via syncTouchDrive, because autoThrottle
        // could otherwise still return forward.
        input?.steer = 0f
        input?.throttle = 0f
        input?.actionHeld = false
    }

    fun requestPause() {
        // Drop the touch binding and release held controls before pausing.
        val token = touchBindingToken
        // The token is cleared before unbinding so a concurrent autoThrottle no longer sees a live
        // binding.
        touchBindingToken = 0L
        if (token != 0L) NativeTouchControlBridge.unbind(token)
        // Both releaseTouchControls and the earlier unbind are skipped or run independently of
        // touchControlsEnabled; release is a no-op when touch is disabled.
        releaseTouchControls()
        onPause?.invoke()
    }
}
