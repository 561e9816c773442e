package io.rennetec.render.gpu

import io.rennetec.game.ArenaLayout
import io.rennetec.game.Vector2
import io.rennetec.render.math.Vec3

class GpuSceneFactory {
  // Muzzle point ahead of the kart, lifted above the ground and water surface.
  private fun addChargedGrenadeMuzzle(
      reach: Float,
      t: Float,
      renderTime: Float,
      position: Vector2,
      angle: Float,
  ): Vec3 {
    val forward = Vector2.fromAngle(angle)
    val pos = Vector2(position.x + forward.x * reach, position.y + forward.y * reach)
    // Lift rises linearly with t, giving 32 at t = 0 and 40 at t = 1.
    val lift = 32f + t * 8f
    // Height combines ground height, water height at renderTime and the lift, so the muzzle moves
    // with the animated water. The game-plane y maps to the 3D z axis.
    return Vec3(pos.x, ArenaLayout.surfaceHeightAt(pos) + waterHeightAt(pos, renderTime) + lift, pos.y)
  }

  // Landing marker point, just above the ground and water surface.
  private fun addGrenadeLandingMarkerAt(renderTime: Float, point: Vector2): Vec3 =
      Vec3(point.x, ArenaLayout.surfaceHeightAt(point) + waterHeightAt(point, renderTime) + 1.6f, point.y)

  /**
   * Builds ids as prefix + index and memoises them so the same index returns the same String
   * instance without concatenating again. For example, prefix "kart-" with index 3 gives "kart-3".
   */
  private class InstanceIds(private val prefix: String) {
    private var cache = Array<String?>(16) { null }
    private val predicted = LinkedHashMap<Int, String>()

    fun get(index: Int): String =
        if (index < 0) {
          // Negative indices go to a bounded map instead of the array, so they cannot grow the
          // array's storage. Once it holds 256 entries, the first key in insertion order is
          // dropped before each new one is added.
          val CACHE_SIZE = 256
          predicted[index] ?: (prefix + index).also {
            // LinkedHashMap keeps insertion order, so keys.first() is the oldest entry inserted. A
            // lookup hit does not refresh an entry's position.
            if (predicted.size >= CACHE_SIZE) predicted.remove(predicted.keys.first())
            predicted[index] = it
          }
        } else {
          // Grows to at least index + 1 and otherwise doubles, so a run of rising indices
          // reallocates only a logarithmic number of times. From 16 slots, index 40 gives max(41,
          // 32) = 41 slots.
          if (index >= cache.size) cache = cache.copyOf(maxOf(index + 1, cache.size * 2))
          // A null slot means the id has not been built yet. Slots added by copyOf start as null.
          cache[index] ?: (prefix + index).also { cache[index] = it }
        }
  }

  private object Materials {
    const val KartPlayer = "dynamic/kart-player"
    const val HealthBarBack = "dynamic/health-bar-back"
    const val HealthBarGood = "dynamic/health-bar-good"
    const val HealthBarWarn = "dynamic/health-bar-warn"
    const val HealthBarLow = "dynamic/health-bar-low"
    const val HealthBarMissing = "dynamic/health-bar-missing"
    const val KartRed = "dynamic/kart-red"
    const val KartBlue = "dynamic/kart-blue"
    const val KartGreen = "dynamic/kart-green"
    const val KartYellow = "dynamic/kart-yellow"
    const val KartPurple = "dynamic/kart-purple"
    const val KartTrim = "dynamic/kart-trim"
    const val KartDark = "dynamic/kart-dark"
    const val HullWreck = "dynamic/hull-wreck"
    const val Wheel = "dynamic/wheel"
    const val WheelHub = "dynamic/wheel-hub"
    const val KartAccent = "dynamic/kart-accent"
    const val MineBase = "dynamic/mine-base"
    const val MineHazard = "dynamic/mine-hazard"
    const val MineArmed = "dynamic/mine-armed"
    const val MineArming = "dynamic/mine-arming"
    const val MineShadow = "dynamic/mine-shadow"
    const val LogBark = "dynamic/log-bark"
    const val LogBarkDark = "dynamic/log-bark-dark"
    const val LogHeartwood = "dynamic/log-heartwood"
    const val LogRing = "dynamic/log-ring"
    const val HelmetRed = "dynamic/helmet-red"
    const val HelmetWhite = "dynamic/helmet-white"
    const val HelmetVisor = "dynamic/helmet-visor"
    const val DriverPlayer = "dynamic/driver-player"
    const val DriverRed = "dynamic/driver-red"
    const val DriverBlue = "dynamic/driver-blue"
    const val DriverGreen = "dynamic/driver-green"
    const val DriverYellow = "dynamic/driver-yellow"
    const val DriverPurple = "dynamic/driver-purple"
    const val EffectSmoke = "dynamic/effect-smoke"
    const val SandDust = "dynamic/sand-dust"
    const val ShieldGlow = "dynamic/shield-glow"
    const val InvincibleGlow = "dynamic/invincible-glow"
    const val Health = "dynamic/health"
    const val Rapid = "dynamic/rapid"
    const val Bullet = "dynamic/bullet"
    const val MgTracer = "dynamic/mg-tracer"
    const val Nuke = "dynamic/nuke"
    const val Cannon = "dynamic/cannon"
    const val Grenade = "dynamic/grenade"
    const val GrenadeMark = "dynamic/grenade-mark"
    const val GrenadeMarkRing = "dynamic/grenade-mark-ring"
    const val StarCrate = "dynamic/star-crate"
    const val MaceCrate = "dynamic/mace-crate"
    const val FakeCrate = "dynamic/fake-crate"
    const val Ice = "dynamic/ice"
    const val IceCrate = "dynamic/ice-crate"
    const val IceTrim = "dynamic/ice-trim"
    const val IcePanel = "dynamic/ice-panel"
    const val IceShell = "dynamic/ice-shell"
    const val PickupTrim = "dynamic/pickup-trim"
    const val CrateBody = "dynamic/crate-body"
    const val CrateTrim = "dynamic/crate-trim"
    const val CratePanel = "dynamic/crate-panel"
    const val EffectCyan = "dynamic/effect-cyan"
    const val EffectOrange = "dynamic/effect-orange"
    const val EffectRed = "dynamic/effect-red"
    const val WakeFoam = "dynamic/wake-foam"
    const val RippleFoam = "dynamic/ripple-foam"
    const val Spray = "dynamic/spray"
    const val GeyserCore = "dynamic/geyser-core"
    const val GeyserSteam = "dynamic/geyser-steam"
    const val GeyserVent = "dynamic/geyser-vent"
    const val BlastFlash = "dynamic/blast-flash"
    const val BlastShock = "dynamic/blast-shock"
    const val BlastCore = "dynamic/blast-core"
    const val BlastFire = "dynamic/blast-fire"
    const val BlastEmber = "dynamic/blast-ember"
    const val BlastSmoke = "dynamic/blast-smoke"
    const val BlastPlume = "dynamic/blast-plume"
    const val BlastDebris = "dynamic/blast-debris"
    const val PremiumWakeGold = "dynamic/premium-wake-gold"
    const val PremiumWakeViolet = "dynamic/premium-wake-violet"
    const val PremiumGlintGold = "dynamic/premium-glint-gold"
    const val PremiumGlintViolet = "dynamic/premium-glint-violet"
  }

  /**
   * Used as a value key, so the data-class equals and hashCode compare all three fields. Float
   * equality treats each exact waterShade value as a distinct key.
   */
  private data class ArenaSurfaceKey(val argb: Int, val waterShade: Float, val vortex: Boolean)

  /**
   * Builds a unit cube body with trim bands on the ±y and ±x faces, eight corner spheres at ±0.5,
   * and a dark front plate at +z carrying the energy glyph cubes. The glyph cubes sit at z 0.565,
   * slightly in front of the plate at 0.525.
   */
  private fun modelDefinitionsPickup(id: String) =
      ModelDefinition(
          id = id,
          parts = listOf(
              part("primitive/cube", "body", Vec3.ZERO, Vec3(1f, 1f, 1f)),
              part("primitive/cube", "trim", Vec3(0f, 0.43f, 0f), Vec3(1.14f, 0.10f, 1.14f)),
              part("primitive/cube", "trim", Vec3(0f, -0.43f, 0f), Vec3(1.14f, 0.10f, 1.14f)),
              part("primitive/cube", "trim", Vec3(0.43f, 0f, 0f), Vec3(0.10f, 1.14f, 1.14f)),
              part("primitive/cube", "trim", Vec3(-0.43f, 0f, 0f), Vec3(0.10f, 1.14f, 1.14f)),
              part("primitive/sphere", "trim", Vec3(0.50f, 0.50f, 0.50f), Vec3(0.17f, 0.17f, 0.17f)),
              part("primitive/sphere", "trim", Vec3(-0.50f, 0.50f, 0.50f), Vec3(0.17f, 0.17f, 0.17f)),
              part("primitive/sphere", "trim", Vec3(0.50f, 0.50f, -0.50f), Vec3(0.17f, 0.17f, 0.17f)),
              part("primitive/sphere", "trim", Vec3(-0.50f, 0.50f, -0.50f), Vec3(0.17f, 0.17f, 0.17f)),
              part("primitive/sphere", "trim", Vec3(0.50f, -0.50f, 0.50f), Vec3(0.17f, 0.17f, 0.17f)),
              part("primitive/sphere", "trim", Vec3(-0.50f, -0.50f, 0.50f), Vec3(0.17f, 0.17f, 0.17f)),
              part("primitive/sphere", "trim", Vec3(0.50f, -0.50f, -0.50f), Vec3(0.17f, 0.17f, 0.17f)),
              part("primitive/sphere", "trim", Vec3(-0.50f, -0.50f, -0.50f), Vec3(0.17f, 0.17f, 0.17f)),
              part("primitive/cube", "dark", Vec3(0f, 0f, 0.525f), Vec3(0.68f, 0.68f, 0.06f)),
              part("primitive/cube", "energy", Vec3(-0.05f, 0.20f, 0.565f), Vec3(0.28f, 0.10f, 0.075f)),
              part("primitive/cube", "energy", Vec3(0.10f, 0.08f, 0.565f), Vec3(0.10f, 0.25f, 0.075f)),
              part("primitive/cube", "energy", Vec3(0f, -0.06f, 0.565f), Vec3(0.20f, 0.10f, 0.075f)),
              part("primitive/cube", "energy", Vec3(-0.05f, -0.17f, 0.565f), Vec3(0.10f, 0.16f, 0.075f)),
              part("primitive/cube", "energy", Vec3(-0.05f, -0.36f, 0.565f), Vec3(0.10f, 0.10f, 0.075f)),
          ),
      )

  /**
   * Rotation defaults to zero, and the Euler angles are passed through unchanged to Transform3D.
   */
  private fun part(
      mesh: String,
      slot: String,
      position: Vec3,
      scale: Vec3,
      rotation: Vec3 = Vec3.ZERO,
  ): ModelPart =
      ModelPart(
          mesh = mesh,
          transform = Transform3D(position = position, rotationEuler = rotation, scale = scale),
          materialSlot = slot,
      )

  /**
   * Scales a channel by gain and truncates toward zero, then clamps to 0..255 so overshoot and
   * negative gains stay in range. For example, 200 with gain 1.5 gives 300, clamped to 255, and
   * 100 with gain 0.33 gives 33.
   */
  private fun punchArgbCh(gain: Float, v: Int): Int = (v * gain).toInt().coerceIn(0, 255)

  /** Maps a 0..1 colour component to a rounded 0..255 channel value. */
  private fun colorToArgbChannel(value: Float): Int = (value.coerceIn(0f, 1f) * 255f + 0.5f).toInt()

  companion object
}
