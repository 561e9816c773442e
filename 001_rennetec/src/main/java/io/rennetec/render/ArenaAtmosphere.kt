/*
 * Translates an ArenaTheme into the three inputs the GPU renderer reads: a scene environment, a
 * water configuration and a list of directional lights. from() calls the three builders, and each
 * reads only the theme, so they share no state and can be called in any order. Arctic dressing
 * overrides two water constants and Desert dressing adjusts the lights; other dressings keep the
 * defaults.
 */
package io.rennetec.render

import io.rennetec.game.ArenaTheme
import io.rennetec.render.gpu.DirectionalLight
import io.rennetec.render.gpu.PackedColor
import io.rennetec.render.gpu.SceneEnvironment
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.WaterConfig
import io.rennetec.render.water.WaveTrain

/**
 * GPU-renderer atmosphere translated from [ArenaTheme].
 */
data class ArenaAtmosphere(
    val environment: SceneEnvironment,
    val water: WaterConfig,
    val lights: List<DirectionalLight>,
) {
    companion object {
        fun from(theme: ArenaTheme): ArenaAtmosphere = ArenaAtmosphere(
            environment = environment(theme),
            water = water(theme),
            lights = lights(theme),
        )

        fun environment(theme: ArenaTheme): SceneEnvironment = SceneEnvironment(
            clearColor = PackedColor(theme.skyTopArgb),
            ambientColor = PackedColor(theme.ambientArgb),
            ambientIntensity = theme.ambientIntensity,
            fogColor = PackedColor(theme.fogArgb),
            fogStart = theme.fogStart,
            fogEnd = theme.fogEnd,
        )

        fun water(theme: ArenaTheme): WaterConfig {
            val base = WaterConfig()
            val ice = theme.dressing == ArenaTheme.Dressing.Arctic
            // Each swell wave keeps its other parameters and only has its amplitude multiplied by
            // swellScale, so a scale of 0 flattens the swell. Arctic slows ripples to 0.22 and
            // cuts caustics to 0.05.
            return base.copy(
                swell = base.swell.map { it.copy(amplitude = it.amplitude * theme.swellScale) },
                shallowColor = PackedColor(theme.waterShallowArgb),
                deepColor = PackedColor(theme.waterDeepArgb),
                rippleStrength = theme.rippleStrength,
                rippleSpeed = if (ice) 0.22f else base.rippleSpeed,
                foamIntensity = theme.foamIntensity,
                fresnelStrength = theme.fresnelStrength,
                causticIntensity = if (ice) 0.05f else base.causticIntensity,
            )
        }

        fun lights(theme: ArenaTheme): List<DirectionalLight> {
            // The theme's ambient intensity is divided by 0.76 and clamped to 0.78..1.22 to scale
            // the sun. For example, 0.76 gives 1.0 and a sun intensity of 1.62, while 0.5 gives
            // 0.658, which is clamped to 0.78 for 1.2636. Desert then multiplies that by 1.08.
            val ambientLift = (theme.ambientIntensity / 0.76f).coerceIn(0.78f, 1.22f)
            val sunWarmth = 1.62f * ambientLift
            val desert = theme.dressing == ArenaTheme.Dressing.Desert
            // Returns exactly two lights, neither casting shadows. The first is a sun tinted by
            // sunArgb; Desert uses a steeper sun direction. The second is a fill tinted by the sky
            // horizon colour, with its horizontal direction opposite the sun's.
            return listOf(
                DirectionalLight(
                    direction = if (desert) Vec3(-0.22f, -1f, -0.16f).normalized() else Vec3(-0.38f, -1f, -0.22f).normalized(),
                    color = PackedColor(theme.sunArgb),
                    intensity = if (desert) sunWarmth * 1.08f else sunWarmth,
                    castsShadow = false,
                ),
                DirectionalLight(
                    direction = Vec3(0.62f, -0.55f, 0.48f).normalized(),
                    color = PackedColor(theme.skyHorizonArgb),
                    intensity = if (desert) 0.28f else 0.38f,
                    castsShadow = false,
                ),
            )
        }
    }
}
