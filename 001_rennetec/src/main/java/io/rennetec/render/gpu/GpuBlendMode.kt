/*
 * Lists the blend choices: opaque, alpha blending and additive blending.
 */
package io.rennetec.render.gpu

public enum class GpuBlendMode {
    Opaque,
    Alpha,
    Additive,
}
