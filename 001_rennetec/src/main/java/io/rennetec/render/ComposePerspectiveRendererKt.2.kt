package io.rennetec.render

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.rennetec.game.ArenaLayout
import io.rennetec.game.GameSnapshot
import io.rennetec.game.PickupKind
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import io.rennetec.ui.theme.teamColor
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Adds the moving scene objects to the face list: geysers, pickups, mines,
// drift logs, feedback events, rival karts and projectiles.
private fun DrawScope.addDynamics(
    faces: MutableList<Face>,
    snapshot: GameSnapshot,
    vp: Mat4,
) {
    for (geyser in ArenaLayout.geysers) {
        val pulse = geyser.intensityAt(snapshot.matchTimeSec)
        val plumeHeight = 300f + pulse * 260f
        // At pulse 0 the pillar is 0.32 of the geyser radius and the plume 300 high; each unit of
        // pulse adds 0.12 radius and 260 height.
        val pillarRadius = geyser.radius * (0.32f + pulse * 0.12f)
        val cx = geyser.centerX; val cz = geyser.centerZ
        addGroundDisc(faces, vp, size.width, size.height, cx, cz, geyser.radius * 1.05f, geyser.radius * 1.05f, 10f, Color(0x88E8FFFF), 14, snapshot.matchTimeSec * 1.4f)
        addWorldPrism(faces, vp, size.width, size.height, cx, cz, pillarRadius, 8f, 8f + plumeHeight, Color(0x6649E9FF), Color(0xAAE8FFFF), 8)
        addWorldPrism(faces, vp, size.width, size.height, cx, cz, pillarRadius * 0.55f, 8f, 8f + plumeHeight * 1.08f, Color(0x8894F6FF), Color(0xCCF5FFFF), 7)
    }

    // pickups — floating boat-part pedestals
    for (pickup in snapshot.pickups) {
        val accent = when (pickup.kind) {
            PickupKind.DeckGun -> Color(0xFF8EE7FF)
            PickupKind.Cutlass -> Color(0xFFD8DEE6)
            PickupKind.NetGun -> Color(0xFFFF7538)
            PickupKind.Ironclad -> Color(0xFFFFE156)
            PickupKind.Surge -> Color(0xFFB07CFF)
            PickupKind.SeaMine, PickupKind.DecoyBuoy -> Color(0xFFFF6A4D)
            PickupKind.Maelstrom -> Color(0xFF7CFF4A)
            PickupKind.Broadside -> Color(0xFFFF9C39)
            PickupKind.DepthCharge -> Color(0xFF3DCF6A)
            PickupKind.Torpedo -> Color(0xFFFFD23F)
        }
        // Offsetting the phase by the pickup id keeps neighbouring pickups from bobbing and
        // spinning in step.
        val bob = sin(snapshot.matchTimeSec * 2.8f + pickup.id * 1.7f) * 4f
        val spin = snapshot.matchTimeSec * 2.8f + pickup.id * 1.7f
        val px = pickup.position.x; val pz = pickup.position.y
        addGroundDisc(faces, vp, size.width, size.height, px, pz, 43f, 30f, 1.5f, accent.copy(alpha = 0.13f), 12, spin * 0.55f)
        addGroundDisc(faces, vp, size.width, size.height, px, pz, 29f, 21f, 2f, accent.copy(alpha = 0.25f), 12, -spin * 0.55f)
        val by = 10f + bob
        addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -19f, 19f, by, by + 35f, -19f, 19f, Color(0xFFFF7538), Color(0xFFFFB347))
        addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -13f, 13f, by + 35f, by + 42f, -13f, 13f, accent, lighten(accent, 0.45f))
        // corner posts
        for (lx in listOf(-17f, 17f)) {
            for (lz in listOf(-17f, 17f)) {
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, lx - 3f, lx + 3f, by - 1f, by + 7f, lz - 3f, lz + 3f, accent, Color.White)
            }
        }
        when (pickup.kind) {
            PickupKind.DeckGun -> {
                for (bz in listOf(-9f, 0f, 9f))
                    addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -13f, 13f, by + 42f, by + 48f, bz - 2f, bz + 2f, Color(0xFF273B72), Color.White)
            }
            PickupKind.Surge -> {
                for (bz in listOf(-8f, 0f, 8f))
                    addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -6f, 16f, by + 42f, by + 48f, bz - 2f, bz + 2f, Color(0xFF4A5560), Color(0xFFC9D0D8))
            }
            PickupKind.Broadside -> {
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -8f, 6f, by + 42f, by + 47f, -5f, 5f, Color(0xFF173C72), Color(0xFF2F72CC))
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, 4f, 12f, by + 46f, by + 53f, -4f, 4f, Color(0xFF173C72), Color(0xFF6FA8E8))
            }
            PickupKind.DepthCharge -> {
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -8f, 6f, by + 42f, by + 47f, -5f, 5f, Color(0xFF173C72), Color(0xFF2F72CC))
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, 4f, 12f, by + 46f, by + 53f, -4f, 4f, Color(0xFF173C72), Color(0xFF6FA8E8))
            }
            PickupKind.Maelstrom, PickupKind.Torpedo -> {
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -13f, 10f, by + 42f, by + 48f, -4f, 4f, Color(0xFF173C72), Color(0xFF2F72CC))
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, 7f, 15f, by + 42f, by + 48f, -3f, 3f, Color.White, Color.White)
            }
            // These kinds have no top decoration; listing them keeps the when exhaustive.
            PickupKind.NetGun, PickupKind.Ironclad, PickupKind.Cutlass, PickupKind.SeaMine, PickupKind.DecoyBuoy -> Unit
        }
    }

    // Null when no kart is flagged as the player; mine colouring and event filtering then fall
    // back.
    val localPlayer = snapshot.karts.firstOrNull { it.isPlayer }

    // mines
    for (mine in snapshot.mines) {
        val mp = mine.position; val mx = mp.x; val mz = mp.y
        val spin = mine.id * 0.83f
        // A mine is live once its arm timer reaches zero; before that it shows a steady amber lamp
        // and a fixed fuse ring.
        val live = mine.armTimer <= 0f
        // Priming oscillates in 0..1; the id term desynchronises mines placed together.
        val priming = (sin(mine.ageSec * 9f + mine.id * 1.7f) * 0.5f + 0.5f).coerceIn(0f, 1f)
        // Mines owned by the local player get a fixed cyan instead of their team colour.
        val owner = if (localPlayer != null && mine.ownerId == localPlayer.id) Color(0xFF39D9FF) else teamColor(mine.team, snapshot.playerBoatId)
        val lamp = if (live) lighten(Color(0xFFFF3D50), priming * 0.16f) else Color(0xFFFFB52E)
        // The live fuse ring pulses between 39 and 47 units in radius.
        val fuse = if (live) 39f + priming * 8f else 36f
        val fuseAlpha = if (live) 0.15f + priming * 0.17f else 0.20f
        addGroundDisc(faces, vp, size.width, size.height, mx, mz, fuse, fuse * 0.76f, 1.2f, lamp.copy(alpha = fuseAlpha), 16, spin)
        addGroundDisc(faces, vp, size.width, size.height, mx, mz, 34f, 25f, 1.5f, Color(0xB8000A12), 16, spin)
        addWorldPrism(faces, vp, size.width, size.height, mx, mz, 30f, 2f, 12f, Color(0xFF151D29), Color(0xFFFFD23F), 12)
        addWorldPrism(faces, vp, size.width, size.height, mx, mz, 21f, 12f, 19f, darken(owner, 0.30f), owner, 12)
        for (side in listOf(-1f, 1f)) {
            addOrientedBox(faces, vp, size.width, size.height, mx, mz, spin, side * 24f - 6f, side * 24f + 6f, 7f, 14f, -6f, 6f, Color(0xFFD68C18), Color(0xFFFFD95A))
            addOrientedBox(faces, vp, size.width, size.height, mx, mz, spin, -6f, 6f, 7f, 14f, side * 24f - 6f, side * 24f + 6f, Color(0xFFD68C18), Color(0xFFFFD95A))
        }
        addWorldPrism(faces, vp, size.width, size.height, mx, mz, 7.5f, 19f, 31f, darken(lamp, 0.28f), lamp, 10)
    }

    // drift logs
    for (log in ArenaLayout.driftLogs) {
        val phaseTime = snapshot.matchTimeSec
        val logPos = log.positionAt(phaseTime)
        val logYaw = log.headingAt(phaseTime)
        val halfLen = log.length * 0.5f; val hw = log.radius
        addOrientedBox(faces, vp, size.width, size.height, logPos.x, logPos.y, logYaw, -halfLen, halfLen, 1f, 18f, -hw, hw, Color(0xFF6B3A1F), Color(0xFF3E2414))
        addOrientedBox(faces, vp, size.width, size.height, logPos.x, logPos.y, logYaw, -halfLen - 2f, -halfLen + 3f, 2f, 17f, -hw * 0.92f, hw * 0.92f, Color(0xFFC9783A), Color(0xFF7A3E1C))
        addOrientedBox(faces, vp, size.width, size.height, logPos.x, logPos.y, logYaw, halfLen - 3f, halfLen + 2f, 2f, 17f, -hw * 0.92f, hw * 0.92f, Color(0xFFC9783A), Color(0xFF7A3E1C))
    }

    // When the local kart exists, an event is drawn only if it lies more than 115 units away and
    // no more than 40 units behind the kart's facing direction; without a local kart every event
    // is kept.
    val visibleEvents = if (localPlayer == null) snapshot.events else snapshot.events.filter { event ->
        val toEvent = event.position - localPlayer.position
        val ahead = toEvent.x * cos(localPlayer.angle) + toEvent.y * sin(localPlayer.angle)
        toEvent.length() > 115f && ahead > -40f
    }
    addFeedbackEvents(this, faces, visibleEvents, vp)
    // The local player's kart and wrecked karts are skipped here.
    for (kart in snapshot.karts.filter { it.alive && !it.isPlayer }) {
        addKart(faces, vp, size.width, size.height, kart, snapshot.playerBoatId)
    }

    // projectiles
    for (proj in snapshot.projectiles) {
        val vx = proj.velocity.x; val vz = proj.velocity.y
        // Clamping speed to at least 1 avoids dividing by zero for a stationary projectile; below
        // speed 1 the direction vector is shorter than unit length.
        val speed = sqrt(vx * vx + vz * vz).coerceAtLeast(1f)
        val dx = vx / speed; val dz = vz / speed
        val delta = proj.position - proj.previousPosition
        val grenade = proj.sourceKind == PickupKind.DepthCharge
        val snowball = proj.sourceKind == PickupKind.NetGun
        val color = if (snowball) Color(0xFFE8F6FF) else if (grenade) Color(0xFF3DCF6A) else teamColor(proj.team, snapshot.playerBoatId)
        // Trail length follows the distance moved since the previous position, e.g. a rocket that
        // moved 15 units gets 48, clamped to 34..78; depth charges and net gun shots get no trail.
        val trail = if (grenade || snowball) 0f else if (proj.rocket) (delta.length() * 3.2f).coerceIn(34f, 78f) else (delta.length() * 1.8f).coerceIn(16f, 42f)
        val width = if (proj.rocket) 5f else 2.7f
        val coreWidth = if (proj.rocket) 2.4f else 1.35f
        // The normal (nx, nz) is the travel direction turned a quarter turn, giving the trail its
        // sideways width.
        val px = proj.position.x; val pz = proj.position.y; val nx = -dz; val nz = dx
        // Altitude is offset by 26 so the fixed heights below (21, 23, 16, topY) sit relative to
        // it.
        val z = proj.altitude - 26f
        // With trail at 0 the trail quads are skipped; every other projectile is clamped to at
        // least 16, so this test only filters out grenades and net gun shots.
        if (trail > 1f) {
            // Each trail quad tapers from the full width at the head to a narrow tail, 1.2 units
            // on each side for the outer quad.
            addQuad(faces, vp, size.width, size.height,
                Vec3(px + nx * width, 21f + z, pz + nz * width), Vec3(px - dx * trail + nx * 1.2f, 21f + z, pz - dz * trail + nz * 1.2f),
                Vec3(px - dx * trail - nx * 1.2f, 21f + z, pz - dz * trail - nz * 1.2f), Vec3(px - nx * width, 21f + z, pz - nz * width), color.copy(alpha = 0.26f))
            addQuad(faces, vp, size.width, size.height,
                Vec3(px + nx * coreWidth, 23f + z, pz + nz * coreWidth), Vec3(px - dx * trail * 0.72f + nx, 23f + z, pz - dz * trail * 0.72f + nz),
                Vec3(px - dx * trail * 0.72f - nx, 23f + z, pz - dz * trail * 0.72f - nz), Vec3(px - nx * coreWidth, 23f + z, pz - nz * coreWidth), lighten(color, 0.62f))
        }
        val radius = if (grenade) 7f else if (snowball) 9.5f else if (proj.rocket) 7.5f else 4.2f
        val topY = if (grenade) 24f else if (snowball) 30f else if (proj.rocket) 31f else 27f
        addWorldPrism(faces, vp, size.width, size.height, px, pz, radius, 16f + z, topY + z, darken(color, 0.12f), Color.White, 8)
        if (grenade) addWorldPrism(faces, vp, size.width, size.height, px, pz, 4f, topY + z, topY + 8f + z, Color(0xFF2A3A44), Color(0xFFFFD24A), 6)
    }
    // Grenade predictors are added after projectiles, once per frame rather than per projectile.
    addGrenadePredictors(this, faces, snapshot, vp, size.width, size.height)
}
