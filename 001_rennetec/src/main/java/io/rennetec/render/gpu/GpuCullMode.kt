/*
 * Lists which triangle faces get culled: back, front or none.
 */
package io.rennetec.render.gpu

public enum class GpuCullMode {
    Back,
    Front,
    None,
}
