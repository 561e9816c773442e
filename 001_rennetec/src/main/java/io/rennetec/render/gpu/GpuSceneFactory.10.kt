/*
 * Keeps a per-instance player boat id, starting at the default boat, beside companion-level
 * lateinit values that every instance shares.
 */
package io.rennetec.render.gpu

import androidx.compose.ui.graphics.Color
import io.rennetec.boats.Boat
import io.rennetec.game.ArenaLayout
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.Kart
import io.rennetec.game.KartTeam
import io.rennetec.game.Obstacle
import io.rennetec.game.PickupKind
import io.rennetec.game.Projectile
import io.rennetec.game.Vector2
import io.rennetec.render.math.Vec3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

internal class GpuSceneFactory {
    // The player's boat; its accent material colours the player team.
    private var playerBoatId: String = Boat.default.id

    companion object {
        /**
         * Shared by every instance; reading it before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var BOAT_ACCENT_MATERIALS: Map<Boat, String>

        /**
         * The same rule applies: it must be assigned before its first read.
         */
        private lateinit var MACE_SPIKE_SCALE: Vec3

    }
}
