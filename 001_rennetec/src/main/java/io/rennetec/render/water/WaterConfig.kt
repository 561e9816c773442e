/*
 * Describes the animated water as a sum of sine swells. Each WaveTrain turns a world point and a
 * time into a phase. WaterConfig sums amplitude·sin(phase) for the height and the analytic
 * derivative for the slope, scaling both by a wave energy. It also carries the shading constants
 * the renderer reads. heightAt and slopeAt walk the same trains, so the normals match the
 * displaced surface.
 */
package io.rennetec.render.water

import io.rennetec.render.gpu.PackedColor
import kotlin.math.cos
import kotlin.math.sin

/**
 * One sine swell: [amplitude] in world units, [wavelength] in world units, travelling along
 * [direction] (radians in the x–z plane) at [speed] units a second.
 */
data class WaveTrain(
    val amplitude: Float,
    val wavelength: Float,
    val direction: Float,
    val speed: Float,
) {
    /**
     * The wavenumber 2π/wavelength is recomputed on each access. A 900-unit wavelength gives about
     * 0.00698 radians per unit.
     */
    private val k get() = (2.0 * Math.PI / wavelength).toFloat()
    /**
     * The phase is the distance along direction minus speed·time, so crests move forward along
     * direction as time grows.
     */
    internal fun phase(x: Float, z: Float, time: Float) = k * (cos(direction) * x + sin(direction) * z - speed * time)
}

/** Surface gradient: height change per world unit along x and along z. */
data class WaterSlope(val alongX: Float, val alongZ: Float)

/**
 * The water surface: a sum of [swell] trains scaled by the local wave energy, plus the shading
 * values the renderer uses.
 */
data class WaterConfig(
    val swell: List<WaveTrain> = listOf(
        WaveTrain(2.4f, 900f, 0.35f, 70f),
        WaveTrain(1.4f, 520f, 2.1f, 55f),
        WaveTrain(0.7f, 260f, 4.0f, 40f),
    ),
    val shallowColor: PackedColor = PackedColor(0xFF4AD4C8.toInt()),
    val deepColor: PackedColor = PackedColor(0xFF056A82.toInt()),
    val rippleStrength: Float = 0.4f,
    val rippleSpeed: Float = 0.6f,
    val foamIntensity: Float = 1f,
    val fresnelStrength: Float = 0.5f,
    val causticIntensity: Float = 0.35f,
) {
    /** Surface height above rest at (x, z); [energy] 0 is flat water, 1 the full swell. */
    fun heightAt(x: Float, z: Float, time: Float, energy: Float): Float =
        energy * swell.fold(0f) { sum, wave -> sum + wave.amplitude * sin(wave.phase(x, z, time)) }

    /**
     * The slope is the derivative of heightAt: each train adds amplitude·k·cos(phase), split onto
     * x and z by the cosine and sine of its direction.
     */
    fun slopeAt(x: Float, z: Float, time: Float, energy: Float): WaterSlope {
        var dx = 0f
        var dz = 0f
        for (wave in swell) {
            // The factor 2π/wavelength is written out here because k is private to WaveTrain.
            val d = wave.amplitude * (2f * Math.PI.toFloat() / wave.wavelength) * cos(wave.phase(x, z, time))
            dx += d * cos(wave.direction)
            dz += d * sin(wave.direction)
        }
        // Energy scales the slope exactly as it scales the height, so energy 0 gives flat water
        // with zero slope.
        return WaterSlope(dx * energy, dz * energy)
    }
}
