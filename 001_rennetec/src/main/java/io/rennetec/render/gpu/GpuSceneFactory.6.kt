/*
 * Holds the state this scene factory carries: the player's boat id, per-seat boat ids, three
 * instance id sources with distinct prefixes, and fixed tables mapping material slot names to
 * dynamic material names.
 */
package io.rennetec.render.gpu

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaLayout
import io.rennetec.game.DepthChargeAim
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import io.rennetec.game.PickupKind
import io.rennetec.game.Vector2
import io.rennetec.render.Camera3D
import io.rennetec.render.math.Vec3
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class GpuSceneFactory {
    /**
     * Starts as the default boat's id.
     */
    private var playerBoatId: String = Boat.default.id
    private var seatBoatIds: List<String> = emptyList()

    /**
     * Each of the three id sources is built with its own distinct prefix string.
     */
    private val kartIds = InstanceIds("kart/")
    private val chargeGrenadeIds = InstanceIds("chargegrenade/")

    private val iceShellIds = InstanceIds("iceshell/")

    private companion object {
        val NO_MATERIALS: Map<String, String> = emptyMap()
        // Holds a single entry, for the "colission" slot only.
        val FROZEN_HULL_MATERIALS: Map<String, String> = mapOf("colission" to "dynamic/ice-shell")
        // Sends body, dark, hub and energy all to the ice-shell material, the same entries as
        // ICE_SHELL_MATERIALS.
        val FALLBACK_FROZEN_MATERIALS: Map<String, String> = mapOf(
            "body" to "dynamic/ice-shell",
            "dark" to "dynamic/ice-shell",
            "hub" to "dynamic/ice-shell",
            "energy" to "dynamic/ice-shell",
        )
        val ICE_SHELL_MATERIALS: Map<String, String> = mapOf(
            "body" to "dynamic/ice-shell",
            "dark" to "dynamic/ice-shell",
            "hub" to "dynamic/ice-shell",
            "energy" to "dynamic/ice-shell",
        )
        // The dark slot alone gets kart-dark; the other three slots share kart-wrecked.
        val WRECK_MATERIALS: Map<String, String> = mapOf(
            "body" to "dynamic/kart-wrecked",
            "dark" to "dynamic/kart-dark",
            "hub" to "dynamic/kart-wrecked",
            "energy" to "dynamic/kart-wrecked",
        )
    }
}
