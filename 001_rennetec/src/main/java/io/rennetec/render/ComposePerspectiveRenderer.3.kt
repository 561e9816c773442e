package io.rennetec.render

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.rennetec.game.DepthChargeAim
import io.rennetec.game.GameSnapshot
import io.rennetec.game.PickupKind
import io.rennetec.render.math.Mat4

// Draws the grenade predictors: landing discs and arcs for thrown depth charges, both for karts
// charging a throw and for projectiles already in flight.
private fun DrawScope.addGrenadePredictors(
    faces: MutableList<Face>,
    snapshot: GameSnapshot,
    vp: Mat4,
    w: Float,
    h: Float,
) {
    val ring = Color(0xFF48E868)
    val shadow = Color(0xCC081410)
    snapshot.karts.forEach { kart ->
        if (!kart.alive || kart.heldPickup != PickupKind.DepthCharge || kart.lobChargeSec <= 0f) return@forEach
        val aim = DepthChargeAim.throwFrom(kart, DepthChargeAim.charge01(kart.lobChargeSec))
        addGrenadeLandingDisc(faces, vp, w, h, aim.landing.x, aim.landing.y, aim.charge01, ring, shadow)
        DepthChargeAim.arcSamples(aim).forEach { sample ->
            addWorldPrism(
                faces, vp, w, h,
                cx = sample.position.x,
                cz = sample.position.y,
                radius = 3.2f,
                y0 = sample.altitude,
                y1 = sample.altitude + 5f,
                side = ring.copy(alpha = 0.70f),
                top = Color.White.copy(alpha = 0.80f),
                sides = 6,
            )
        }
    }
    snapshot.projectiles.forEach { projectile ->
        if (projectile.sourceKind != PickupKind.DepthCharge) return@forEach
        // Projectiles with no landing point are skipped entirely, so neither disc nor arc is drawn
        // for them.
        val landing = DepthChargeAim.landingInFlight(projectile) ?: return@forEach
        // In-flight throws always use full charge01 of 1, so their disc is drawn at the largest
        // radius.
        addGrenadeLandingDisc(faces, vp, w, h, landing.x, landing.y, 1f, ring, shadow)
        DepthChargeAim.remainingArc(projectile).forEach { sample ->
            addWorldPrism(
                faces, vp, w, h,
                cx = sample.position.x,
                cz = sample.position.y,
                radius = 3.2f,
                y0 = sample.altitude,
                y1 = sample.altitude + 5f,
                side = ring.copy(alpha = 0.55f),
                top = Color.White.copy(alpha = 0.70f),
                sides = 6,
            )
        }
    }
}

private fun DrawScope.addGrenadeLandingDisc(
    faces: MutableList<Face>,
    vp: Mat4,
    w: Float,
    h: Float,
    x: Float,
    z: Float,
    charge01: Float,
    ring: Color,
    shadow: Color,
) {
    // Disc size grows with charge: charge01 0 gives radius 58, charge01 1 gives 74; the second
    // radius is 0.78 of the first, e.g. 74 → about 57.7.
    val radius = 58f + charge01 * 16f
    addGroundDisc(faces, vp, w, h, x, z, radius, radius * 0.78f, 1.6f, ring.copy(alpha = 0.28f), 16, 0f)
    // Inner shadow sits at 1.9, above the outer ring's 1.6, and the center dot at 2.2, so each
    // layer draws over the one beneath it.
    addGroundDisc(faces, vp, w, h, x, z, radius * 0.62f, radius * 0.48f, 1.9f, shadow, 16, 0f)
    addGroundDisc(faces, vp, w, h, x, z, 8f, 6f, 2.2f, ring.copy(alpha = 0.70f), 10, 0f)
}
