package io.rennetec.tools

import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import io.rennetec.boats.BoatModels
import io.rennetec.game.GameEngine
import io.rennetec.game.GameSnapshot
import io.rennetec.game.PickupKind
import io.rennetec.game.PlayerInput
import io.rennetec.game.Projectile
import io.rennetec.game.Vector2
import io.rennetec.render.Camera3D
import io.rennetec.render.MacGlProfile
import io.rennetec.render.gl.GlFrameState
import io.rennetec.render.gl.GlLiveScene
import io.rennetec.render.gl.glFrameState
import io.rennetec.render.gltf.GltfLoader
import io.rennetec.render.gpu.GpuSceneFactory
import io.rennetec.render.gpu.InstanceKind
import io.rennetec.render.gpu.SceneInstance
import io.rennetec.render.gpu.Transform3D
import io.rennetec.render.math.Vec3
import io.rennetec.settings.MatchConfig
import io.rennetec.ui.components.GameHud
import io.rennetec.ui.components.SplitGameHud
import io.rennetec.ui.theme.RenneTecTheme
import java.awt.Dimension
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

/** Camera height above a focus point. */
private const val FOCUS_HEIGHT = 220f
/** Camera distance behind a focus point. */
private const val FOCUS_BACK = 420f
/** Frames rendered before the grab. */
private const val MIN_FRAMES = 4
/** Safety ceiling on frames rendered. */
private const val MAX_FRAMES = 40
/** A frame with fewer colours than this is treated as not yet drawn. */
private const val MIN_DISTINCT_COLOURS = 24

/**
 * Boots a match, renders it through the GL pipeline, and writes what reached the framebuffer to
 * disk.
 *
 * ```
 * (no arguments)                                         # build/gl-shot.png
 * out/shot.png 420 1280 720                              # path steps width height
 * out/shot.png 420 1280 720 /m.glb 220,0 training-ground
 * out/shot.png 420 2560 1440 '' overview                 # arena overview
 * ```
 *
 * A 5th argument places a GLB model in the scene. A 6th argument overrides the camera focus:
 * `"x,z"` frames that point, `overview` the whole arena.
 *
 * A 7th argument picks the arena id and an 8th the boat id; blank keeps the defaults:
 * ```
 * out/shot.png 420 1280 720 '' '' vault reef-ember
 * ```
 *
 * A 9th argument of 2 to 4 turns the shot into a split-screen capture with that many seats:
 * ```
 * out/shot.png 260 2560 720 '' '' training-ground '' 2
 * ```
 * `BOATBRAWL_COMPOSE_HUD=1` composites the split HUD from a Compose scene; `BOATBRAWL_STORE_SHOT=1`
 * does the same for the single-viewport HUD and skips the weapon showcase.
 */
fun main(args: Array<String>) {
    MacGlProfile.install()
    val out = File(args.getOrNull(0) ?: "build/gl-shot.png")
    val steps = args.getOrNull(1)?.toIntOrNull() ?: 420
    val width = args.getOrNull(2)?.toIntOrNull() ?: 1280
    val height = args.getOrNull(3)?.toIntOrNull() ?: 720
    val focus = args.getOrNull(5)?.takeIf(String::isNotBlank)?.let(::parseFocus)
    // Load every boat model before the first frame is drawn.
    runBlocking { BoatModels.preloadAll() }
    println("gl-shot: ${BoatModels.loaded.size} boat(s) loaded: ${BoatModels.loaded.keys.joinToString { it.id }}")

    // Values above 4 clamp to 4, and 0 or 1 fall through to the single-viewport shot, since only 2
    // or more seats take the split path.
    val split = args.getOrNull(8)?.toIntOrNull()?.coerceIn(0, 4) ?: 0
    val arenaId = args.getOrNull(6) ?: ""
    if (split >= 2) {
        // Split-screen: one viewport per seat.
        val party = simulateParty(steps, split, arenaId)
        // The list gives the seat index each viewport follows, so viewport i follows seat i: for 3
        // seats it is [0, 1, 2].
        val state = GpuSceneFactory().glFrameState(party, List(split) { it })
        // With BOATBRAWL_COMPOSE_HUD the viewports drop their own HUD and the split HUD is
        // composited below from a matching-size ImageComposeScene.
        val composeHud = System.getenv("BOATBRAWL_COMPOSE_HUD") == "1"
        val image = shoot(
            out, width, height,
            GlLiveScene(state, null, null, false, !composeHud),
            write = !composeHud,
        )
        if (image != null && composeHud) {
            // The Compose scene matches the captured image size, so the overlay lines up pixel for
            // pixel when drawn at 0,0.
            val hud = ImageComposeScene(image.width, image.height, Density(2f)) {
                RenneTecTheme { SplitGameHud(party, split) }
            }
            try {
                // The renders before the grab let the composition and its layout settle; only the
                // last render is encoded.
                repeat(8) { hud.render() } // render a few frames so the HUD settles
                // A failed encode throws here, and the finally block still closes the scene.
                ImageIO.read(ByteArrayInputStream(hud.render().encodeToData()!!.bytes))
                    .also { overlay ->
                        val g = image.createGraphics()
                        try {
                            g.drawImage(overlay, 0, 0, null)
                        } finally {
                            g.dispose()
                        }
                    }
            } finally {
                hud.close()
            }
            out.parentFile?.mkdirs()
            ImageIO.write(image, "png", out)
            println("Wrote ${out.absolutePath}")
        }
        return
    }
    val boatId = args.getOrNull(7) ?: ""
    val snapshot = simulate(steps, arenaId, boatId)
    var frame = GpuSceneFactory().createFrame(snapshot, focus)
    // The overview frames the whole map; push the fog out so the arena reads whole.
    if (args.getOrNull(5) == "overview") {
        frame = frame.copy(environment = frame.environment.copy(fogStart = 8_500f, fogEnd = 18_000f))
    }

    // An optional GLB is placed just above the camera target so the shot shows it through the
    // real pipeline.
    val modelArg = args.getOrNull(4)?.takeIf(String::isNotBlank)
    if (modelArg != null) {
        val file = File(modelArg)
        require(file.isFile) { "gl-shot: no such model: ${file.absolutePath}" }
        val model = GltfLoader.loadGlb(file.readBytes(), assetId = "shot")
        println(
            "gl-shot: loaded ${file.name} - ${model.meshes.size} mesh(es), " +
                "${model.materials.size} material(s), ${model.textures.size} texture(s)",
        )
        // The model is lifted 70 units above the camera target so it is not hidden in the water
        // surface.
        val at = frame.camera.target + Vec3(0f, 70f, 0f)
        val placed = Transform3D(at)
        frame = frame.copy(
            assets = model.mergeInto(frame.assets, frame.assets.id + "+" + file.name),
            instances = frame.instances + SceneInstance(
                id = "shot/glb",
                kind = InstanceKind.Static,
                modelId = model.model.id,
                previousTransform = placed,
                transform = placed,
                alpha = 1f,
                materialOverrides = emptyMap(),
            ),
        )
    }

    val storeCapture = System.getenv("BOATBRAWL_STORE_SHOT") == "1"
    // The last flag is cleared for the store capture, which draws its own HUD on top, and for the
    // overview, which has no player to frame.
    val live = GlLiveScene(GlFrameState(frame, snapshot), null, null, false, !storeCapture && args.getOrNull(5) != "overview")
    // The file is written after the optional HUD overlay, so shoot must not write the bare frame
    // first.
    val image = shoot(out, width, height, live, write = false)
    if (image != null) {
        if (storeCapture) {
            // The production HUD, rendered through a Compose scene and drawn over the frame.
            val hud = ImageComposeScene(image.width, image.height, Density(2f)) {
                RenneTecTheme { GameHud(snapshot, remember { {} }) }
            }
            try {
                repeat(8) { hud.render() } // render a few frames so the HUD settles
                val overlay = ImageIO.read(ByteArrayInputStream(hud.render().encodeToData()!!.bytes))
                val g = image.createGraphics()
                try {
                    g.drawImage(overlay, 0, 0, null)
                } finally {
                    g.dispose()
                }
            } finally {
                hud.close()
            }
        }
        out.parentFile?.mkdirs()
        ImageIO.write(image, "png", out)

        println("Wrote ${out.absolutePath} (${image.width}x${image.height}, ${distinctColours(image)} distinct colours)")
    }
}

/**
 * Puts [live] in a window sized `width x height` and renders until the canvas captures a frame or
 * 30 s pass, then returns the captured image. The image is written to [out] when [write] is set or
 * the capture reported a failure.
 */
private fun shoot(out: File, width: Int, height: Int, live: GlLiveScene, write: Boolean = true): BufferedImage? {
    val captured = AtomicReference<BufferedImage?>()
    val failure = AtomicReference<String?>()
    val done = CountDownLatch(1)
    val canvasSlot = AtomicReference<ShotCanvas>()
    SwingUtilities.invokeAndWait {
        val canvas = ShotCanvas(live, captured, failure, done)
        canvas.preferredSize = Dimension(width, height)
        val window = JFrame("rennetec gl-shot")
        window.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        window.contentPane.add(canvas)
        window.pack()
        window.setLocationRelativeTo(null)
        window.isVisible = true
        canvasSlot.set(canvas)
    }

    // Kick fresh cycles until one yields pixels, then close the window.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    // Polls from this thread rather than rendering in a loop on the EDT, so Swing stays free to
    // deliver each queued render and the capture callback; 60 ms between kicks gives about 500
    // attempts before the 30 s deadline.
    while (done.count > 0 && System.nanoTime() < deadline) {
        // The canvas may not be valid yet right after the window is shown; such kicks are skipped,
        // and the next one tries again.
        SwingUtilities.invokeLater { canvasSlot.get()?.takeIf { it.isValid }?.render() }
        Thread.sleep(60)
    }
    SwingUtilities.invokeAndWait {
        canvasSlot.get()?.let { SwingUtilities.getWindowAncestor(it)?.dispose() }
    }

    val image = captured.get()
    // An image is still written when the capture reported a failure, so the exception message
    // below points at a file holding what was drawn.
    if (image != null && (write || failure.get() != null)) {
        out.parentFile?.mkdirs()
        ImageIO.write(image, "png", out)
    }
    // A reported failure wins over a missing image: the caller sees the failure text, not the
    // generic timeout.
    failure.get()?.let { throw IllegalStateException("gl-shot: $it. Wrote ${out.absolutePath}") }
    checkNotNull(image) { "gl-shot: the canvas never produced a frame within 30s" }

    if (write) {
        println("Wrote ${out.absolutePath} (${image.width}x${image.height}, ${distinctColours(image)} distinct colours)")
    }
    return image
}

/** `"x,z"` -> a framing of that point, or the wide arena overview. */
private fun parseFocus(spec: String): Camera3D {
    if (spec == "overview") return Camera3D.arenaOverview()
    val parts = spec.split(',').mapNotNull { it.trim().toFloatOrNull() }
    // Non-numeric parts are dropped before this count, so "1,a" fails here as having one part, not
    // on a parse error.
    require(parts.size == 2) { "gl-shot: focus must be \"x,z\", got \"$spec\"" }
    val (x, z) = parts
    // Looks at the point from above and behind it.
    return Camera3D(Vec3(x, FOCUS_HEIGHT, z + FOCUS_BACK), Vec3(x, 0f, z))
}

/** Distinct colours on a coarse grid; a drawn scene has far more, an uncleared buffer has one. */
fun distinctColours(image: BufferedImage): Int {
    val seen = HashSet<Int>()
    var y = 0
    while (y < image.height) {
        var x = 0
        while (x < image.width) {
            // Dropping the low three bits of each channel folds near-identical shades together, so
            // noise and dithering do not inflate the count.
            seen += image.getRGB(x, y) and 0xF8F8F8
            // Sampling every 4th pixel in each direction reads 1/16 of the image; a 1280x720 frame
            // costs 320 x 180 = 57,600 reads.
            x += 4
        }
        y += 4
    }
    return seen.size
}

/**
 * A party match for [players] seats driven for [steps] fixed steps with full throttle and
 * sinusoidal steering per seat. [arenaId] picks the level (e.g. `training-ground`). The first
 * [players] karts are labelled `PLAYER n`.
 */
private fun simulateParty(steps: Int, players: Int, arenaId: String): GameSnapshot {
    // A fixed seed together with fixed steps and inputs makes repeated runs reach the same match
    // state.
    val engine = GameEngine(Random(11))
    val boatIds = listOf("riptide", "blaze", "sunskipper", "reef-runner")
    engine.resetMatch(
        MatchConfig(
            humanCount = players,
            botCount = 4,
            seatBoatIds = boatIds.take(players),
            arenaId = arenaId,
        ),
    )
    repeat(steps) { step ->
        engine.update(
            1f / 60f,
            (0 until players).associateWith { seat ->
                val steer = ((0.2f + 0.15f * seat) * sin(step * 0.006f + seat)).toFloat()
                PlayerInput(throttle = 1f, steer = steer)
            },
        )
    }
    val snapshot = engine.snapshot()
    return snapshot.copy(
        seatNames = List(snapshot.karts.size) { i -> if (i < players) "PLAYER ${i + 1}" else "" },
    )
}

/**
 * A match driven for [steps] fixed steps with full throttle and an oscillating steering input.
 * A non-blank [arenaId] or [boatId] restarts the match on that level and boat.
 */
private fun simulate(steps: Int, arenaId: String = "", boatId: String = ""): GameSnapshot {
    // A different fixed seed than the party match, so the two modes are each repeatable on their
    // own.
    val engine = GameEngine(Random(7))
    // With both ids blank the engine keeps the match it started with, and no reset happens.
    if (arenaId.isNotBlank() || boatId.isNotBlank()) {
        engine.resetMatch(
            MatchConfig(
                playerBoatId = boatId,
                arenaId = arenaId,
            ),
        )
    }
    repeat(steps) { step ->
        val steering = (0.35f * sin(step * 0.006f)).toFloat()
        engine.update(1f / 60f, PlayerInput(throttle = 1f, steer = steering))
    }
    // The store capture skips staging and shows the match as driven.
    if (System.getenv("BOATBRAWL_STORE_SHOT") != "1") stageWeaponShowcase(engine)
    return engine.snapshot()
}

/**
 * A deterministic showcase: the player holding torpedoes, two projectiles in flight, a fouled
 * rival and a wrecked kart waiting to respawn.
 */
private fun stageWeaponShowcase(engine: GameEngine) {
    val player = engine.player
    // Stage on open water so the projectiles and both rivals fall in one frame.
    val open = Vector2(2_380f, 2_180f)
    // Position and previous position are set equal, as are the angles, so interpolation between
    // steps does not smear the kart across the map.
    player.position = open.copy()
    player.previousPosition = open.copy()
    player.angle = 0.15f
    player.previousAngle = 0.15f
    player.velocity = Vector2(420f, 40f)
    player.heldPickup = PickupKind.Torpedo
    player.heldAmmo = 3
    player.score = 5
    // Non-player scores count down from their index and are floored at 0, so kart 1 gets 2, kart 2
    // gets 1, and later karts get 0.
    engine.karts.forEachIndexed { index, kart -> if (!kart.isPlayer) kart.score = (3 - index).coerceAtLeast(0) }
    val forward = Vector2.fromAngle(player.angle)
    val perpendicular = forward.perpendicular()
    // The depth charge sits 92 ahead and 18 to one side of the player; the net shot sits 58 ahead
    // and 26 to the other side, so both stay in frame.
    val mine = player.position + forward.scaled(92f) + perpendicular.scaled(-18f)
    engine.projectiles += Projectile(
        id = 90_001,
        ownerId = player.id,
        position = mine,
        previousPosition = mine - forward.scaled(24f),
        velocity = forward.scaled(220f),
        team = player.team,
        sourceKind = PickupKind.DepthCharge,
        blastRadius = 34f,
        damage = 20,
    )
    val snow = player.position + forward.scaled(58f) + perpendicular.scaled(26f)
    engine.projectiles += Projectile(
        id = 90_002,
        ownerId = player.id,
        position = snow,
        previousPosition = snow - forward.scaled(16f),
        velocity = forward.scaled(420f),
        team = player.team,
        sourceKind = PickupKind.NetGun,
    )
    // Both rivals are placed relative to the player's new position and heading, so these staging
    // steps must run after the player is moved.
    engine.karts.firstOrNull { it.alive && !it.isPlayer }?.let { rival ->
        rival.position = (player.position + forward.scaled(155f) + perpendicular.scaled(-40f)).copy()
        rival.previousPosition = rival.position.copy()
        rival.angle = player.angle + 0.45f
        rival.velocity = Vector2()
        rival.foulTimer = 6f
        rival.invulnerabilityTimer = 0f
        rival.shieldTimer = 0f
        rival.health = 62
    }
    // One more rival is wrecked beside the player, waiting to respawn.
    engine.karts.filter { !it.isPlayer && it.alive && it.foulTimer <= 0f }.firstOrNull()?.let { bee ->
        bee.position = (player.position + forward.scaled(125f) + perpendicular.scaled(78f)).copy()
        bee.previousPosition = bee.position.copy()
        bee.angle = player.angle - 0.55f
        bee.previousAngle = bee.angle
        bee.velocity = Vector2()
        bee.alive = false
        bee.respawnTimer = 1.5f
        bee.invulnerabilityTimer = 0f
    }
}
