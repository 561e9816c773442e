package io.rennetec.render.gl

import io.rennetec.render.SplitScreen
import io.rennetec.render.ViewportRect
import io.rennetec.settings.TouchPadLayout
import io.rennetec.settings.TouchScheme
import kotlin.math.roundToInt
import io.rennetec.game.GameSnapshot
import io.rennetec.render.gpu.GpuSceneFactory
import io.rennetec.render.gpu.createSplitPanes
import kotlin.math.abs

/**
 * The GPU scene host a [GlLiveScene] owns: the scene + sprite drivers
 * (created lazily inside the first frame) and the GPU HUD drawn with them.
 *
 * It renders the scene and the gameplay HUD as textured quads. A screen the
 * GL path cannot draw (a create failure) is reported by returning false; the
 * caller draws that screen in software.
 */
class GlSceneHost(private val dialect: GlslDialect) {
    private var backend: GlSceneBackend? = null
    private var batch: GlSpriteBatch? = null
    private var hud: GlHud? = null
    var failed = false
        private set
    private var initialised = false

    /**
     * Render [live]'s scene — and, when the HUD or touch controls are enabled,
     * the GPU HUD — at [widthPixels] × [heightPixels]. Split-screen scenes
     * render every pane with a rect through [renderSplit]. Returns false when
     * this screen must be drawn in software (the GL drivers could not be
     * created).
     */
    fun render(gl: GlApi, live: GlLiveScene, widthPixels: Int, heightPixels: Int): Boolean {
        if (failed) return false
        if (!initialised) {
            // Set before trying to create, so a failed attempt is not retried every frame; only
            // dispose() clears it.
            initialised = true
            val createdBackend = GlSceneBackend.create(gl, dialect)
            // The batch is only attempted when the backend exists, so a null here can mean either
            // driver failed.
            val createdBatch = createdBackend?.let { GlSpriteBatch.create(gl, dialect) }
            if (createdBackend == null || createdBatch == null) {
                // Frees the half-built pair: a backend created without a batch would otherwise
                // leak.
                createdBackend?.dispose()
                failed = true
                println("GL: scene backend unavailable; falling back to the software renderer")
                return false
            }
            backend = createdBackend
            batch = createdBatch
            hud = GlHud(createdBatch)
        }
        // After a successful first frame these are always non-null; the elvis returns only cover a
        // dispose() racing a render.
        val scene = backend ?: return false
        val sprites = batch ?: return false
        val gpuHud = hud ?: return false
        // Runs before the panes check, so touch input is synced in split screen too.
        live.syncTouchDrive()
        val state = live.scene
        if (state.panes.isNotEmpty()) {
            renderSplit(gl, live, state, scene, sprites, gpuHud, widthPixels, heightPixels)
            return true
        }
        scene.render(live.resolvedFrame(state), widthPixels, heightPixels)
        if (live.hudEnabled || live.touchControlsEnabled) {
            sprites.begin(widthPixels, heightPixels)
            gpuHud.render(
                snapshot = state.snapshot,
                viewportWidth = widthPixels,
                viewportHeight = heightPixels,
                touchControlsEnabled = live.touchControlsEnabled,
                driveStickX = live.driveStickX,
                driveStickY = live.driveStickY,
                touchLayout = live.touchLayout?.invoke(),
                touchScheme = live.touchScheme?.invoke() ?: TouchScheme.Stick,
                touchPad = live.touchPad?.invoke() ?: TouchPadLayout(),
                turnLeftHeld = live.turnLeftHeld,
                turnRightHeld = live.turnRightHeld,
                brakeHeld = live.brakeHeld,
                hudEnabled = live.hudEnabled,
            )
            sprites.end()
        }
        return true
    }

    /**
     * Split screen: clear the whole target to the gutter colour, draw a full
     * scene per pane into its own viewport, then, when the HUD is enabled,
     * draw each pane's HUD inside that pane's viewport. Pane rects are
     * top-left based; [ViewportRect.glY] flips them to GL's lower-left origin.
     */
    private fun renderSplit(
        gl: GlApi,
        live: GlLiveScene,
        state: GlFrameState,
        scene: GlSceneBackend,
        sprites: GlSpriteBatch,
        gpuHud: GlHud,
        width: Int,
        height: Int,
    ) {
        // Gutter scales with height: 810 px gives 3 px, 1620 gives 6, and the factor stays between
        // 1 and 3, so 3 to 9 px.
        val splitGutter = (3f * (height / 810f).coerceIn(1f, 3f)).roundToInt()
        val panes = SplitScreen.viewports(state.players, width, height, splitGutter)
        // Binds the default framebuffer and resets the full viewport so the clear covers the whole
        // target, gutters included.
        gl.bindFramebuffer(0)
        gl.viewport(0, 0, width, height)
        // With scissor on, the clear would only touch the scissor box and leave stale gutters.
        gl.disable(GL_SCISSOR_TEST)
        gl.clearColor(SPLIT_GUTTER_RED, SPLIT_GUTTER_GREEN, SPLIT_GUTTER_BLUE, 1f)
        // Depth writes must be on for the clear to reset depth; the sprite pass leaves them off
        // until end().
        gl.depthMask(true)
        gl.clear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
        state.panes.forEachIndexed { index, pane ->
            val rect = panes.getOrNull(index) ?: return@forEachIndexed
            scene.render(
                live.resolvedPane(index, pane),
                width,
                height,
                viewport = ViewportRect(rect.x, rect.glY(height), rect.width, rect.height),
            )
        }
        // All scenes are drawn before any HUD so no pane's scene overdraws a neighbour's HUD.
        if (!live.hudEnabled) return
        state.panes.forEachIndexed { index, pane ->
            val rect = panes.getOrNull(index) ?: return@forEachIndexed
            // The HUD draws in pane-local pixels, so the viewport maps them into that pane.
            gl.viewport(rect.x, rect.glY(height), rect.width, rect.height)
            sprites.begin(rect.width, rect.height)
            gpuHud.render(
                snapshot = pane.snapshot,
                viewportWidth = rect.width,
                viewportHeight = rect.height,
                touchControlsEnabled = false,
                driveStickX = 0f,
                driveStickY = 0f,
                splitSeat = index.takeUnless { pane.overview },
                overview = pane.overview,
            )
            sprites.end()
        }
        // Restores the full-target viewport that the per-pane HUD passes changed.
        gl.viewport(0, 0, width, height)
    }

    /** Free the scene + sprite drivers; the next frame creates them again. */
    fun dispose() {
        // The batch goes first, deleting the textures the HUD created through it.
        batch?.dispose()
        backend?.dispose()
        batch = null
        backend = null
        hud = null
        // Clearing this lets the next render create the drivers again; failed is left as is.
        initialised = false
    }
}

// Gutter RGB the split-screen pass clears to before drawing the panes.
internal const val SPLIT_GUTTER_RED = 0.04f
/**
 * Dark blue-grey, opaque when cleared with alpha 1.
 */
internal const val SPLIT_GUTTER_GREEN = 0.06f
internal const val SPLIT_GUTTER_BLUE = 0.11f

/**
 * Builds the [GlFrameState] for [snapshot]: split panes when two or more
 * viewers share the screen, otherwise a single frame.
 */
fun GpuSceneFactory.glFrameState(snapshot: GameSnapshot, splitViewers: List<Int>): GlFrameState =
    if (splitViewers.size >= 2) {
        // The first pane's frame stands as the state's main frame; panes is non-empty because
        // there are two or more viewers.
        val panes = createSplitPanes(snapshot, splitViewers)
        GlFrameState(panes.first().frame, snapshot, panes)
    } else {
        // A single viewer or none both give one unsplit frame.
        GlFrameState(createFrame(snapshot, null), snapshot)
    }

/**
 * A 12% dead zone + response curve: inside the zone the axis is exactly 0,
 * past it the magnitude ramps linearly to ±1.
 */
internal fun touchAxis(value: Float): Float {
    // Example: 0.12 or less gives 0; 0.56 gives (0.56 - 0.12) / 0.88 = 0.5; -2 is capped to -1.
    val deadZone = 0.12f
    val magnitude = abs(value).coerceAtMost(1f)
    if (magnitude <= deadZone) return 0f
    val scaled = (magnitude - deadZone) / (1f - deadZone)
    return if (value < 0f) -scaled else scaled
}
