package io.rennetec.render

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogModalityType
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState

import io.rennetec.game.GameSnapshot
import io.rennetec.game.InputController
import io.rennetec.render.gl.GlFrameState
import io.rennetec.render.gl.GlLiveScene
import io.rennetec.render.gl.glFrameState
import io.rennetec.render.gpu.GpuSceneFactory
import io.rennetec.ui.components.showTouchControls

import java.awt.Window
import java.util.Locale

import javax.swing.RootPaneContainer

/**
 * Desktop renderer: draws the scene on a Swing canvas and shows the HUD in an
 * undecorated, transparent dialog window laid over the scene's owner window.
 */
object PlatformSceneRenderer : SceneRenderer {
    override val drawsOwnHud: Boolean = false

    /** The window that hosts the scene canvas; [HudLayer] anchors the HUD to it. */
    internal var sceneOwnerWindow: Window? by mutableStateOf(null)

    /** Set once GL could not start; from then on [Scene] is drawn by the software renderer. */
    private var glUnavailable by mutableStateOf(false)

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun HudLayer(visible: Boolean, input: InputController?, content: @Composable () -> Unit) {
        // No owner window yet means nothing to anchor to, so no HUD is composed.
        val ownerWindow = sceneOwnerWindow ?: return
        // Falls back to the window itself when it has no root pane, so the listener still tracks
        // resizes.
        val contentPane = (ownerWindow as? RootPaneContainer)?.contentPane
            ?: ownerWindow

        // Keyed on the owner window so a new window starts from its own current bounds instead of
        // the previous window's.
        val boundsState = remember(ownerWindow) { mutableStateOf(ownerWindow.contentBoundsOnScreen()) }

        // Keep the HUD bounds in step with the owner window and its content pane.
        DisposableEffect(ownerWindow) {
            val listener = HudWindowBoundsListener(ownerWindow, boundsState)
            ownerWindow.addComponentListener(listener)
            contentPane.addComponentListener(listener)
            // The returned object is the effect's dispose result; it is built from the same
            // listener instance so that removal from both the window and the content pane matches
            // what was added above.
            HudBoundsListenerRemoval(ownerWindow, listener, contentPane)
        }

        // Screen pixels are passed straight in as dp, so the HUD lines up with the content pane
        // only when one pixel equals one dp.
        val position = WindowPosition(boundsState.value.x.dp, boundsState.value.y.dp)
        val size = DpSize(boundsState.value.width.dp, boundsState.value.height.dp)
        val dialogState = rememberDialogState(position, size.width, size.height)
        // rememberDialogState only uses its arguments on first composition; later bound changes
        // reach the dialog through this assignment after every recomposition.
        SideEffect {
            dialogState.position = position
            dialogState.size = size
        }

        // The HUD window stays hidden while the scene area has no size.
        DialogWindow(
            onCloseRequest = {},
            state = dialogState,
            visible = visible && boundsState.value.width > 0 && boundsState.value.height > 0,
            title = "Boat Brawl HUD",
            decoration = WindowDecoration.Undecorated(),
            transparent = true,
            resizable = false,
            enabled = true,
            focusable = false,
            // Modeless, so the game window still takes its close request while the HUD shows.
            modalityType = DialogModalityType.Modeless,
        ) {
            val inputPointerHandler = remember(input) { HudActionHoldHandler(input) }
            Box(
                modifier = Modifier.fillMaxSize().pointerInput(input, inputPointerHandler),
            ) {
                content()
            }
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun Scene(
        snapshot: GameSnapshot,
        modifier: Modifier,
        input: InputController?,
        onPause: (() -> Unit)?,
        nativeSurfaceVisible: Boolean,
        frameSource: ((Float) -> GameSnapshot)?,
        splitViewers: List<Int>,
    ) {
        // Without an AWT window (an off-screen scene) there is nothing to host the GL canvas either.
        if (glUnavailable || LocalAwtWindow.current == null) {
            // The HUD window still anchors to the window the scene is drawn in.
            val window = LocalAwtWindow.current
            SideEffect { if (sceneOwnerWindow !== window) sceneOwnerWindow = window }
            ComposePerspectiveRenderer.Scene(snapshot, modifier, input, onPause, nativeSurfaceVisible, frameSource, splitViewers)
            return
        }
        val factory = remember { GpuSceneFactory() }
        // The "rennetec.overview" system property (1/true/yes) switches to the arena overview camera.
        val overviewCamera = remember {
            runCatching { System.getProperty("rennetec.overview") }.getOrNull()
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.takeIf { it == "1" || it == "true" || it == "yes" }
                ?.let { Camera3D.arenaOverview() }
        }
        val frameState = if (splitViewers.size >= 2) {
            factory.glFrameState(snapshot, splitViewers)
        } else {
            GlFrameState(factory.createFrame(snapshot, overviewCamera), snapshot)
        }
        // Touch controls are turned off in split view, which begins at two viewers.
        val touchControlsEnabled = showTouchControls() && splitViewers.size < 2

        // Created once and then updated in place below, so the canvas built from it keeps seeing
        // the latest frame, input and pause handler.
        val effectiveState = remember { GlLiveScene(frameState, input, onPause, touchControlsEnabled, false) }
        effectiveState.scene = frameState
        effectiveState.splitViewers = splitViewers
        effectiveState.input = input
        effectiveState.onPause = onPause
        effectiveState.touchControlsEnabled = touchControlsEnabled
        // The scene never draws its own HUD here; the HUD comes from the dialog in HudLayer.
        effectiveState.hudEnabled = false

        val canvas = remember { SceneCanvas(effectiveState) { glUnavailable = true } }
        // Hides the native canvas when it must not cover other Compose content.
        canvas.isVisible = nativeSurfaceVisible

        LaunchedEffect(canvas, SceneCanvasRenderLoop(canvas))

        DisposableEffect(canvas) {
            SceneCanvasRelease(canvas)
        }

        Box(modifier) { SwingPanel(factory = { canvas }, modifier = Modifier.fillMaxSize()) }
    }
}
