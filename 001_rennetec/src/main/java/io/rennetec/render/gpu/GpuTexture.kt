package io.rennetec.render.gpu

/** A scene texture is the raw RGBA of [TextureData]. */
typealias GpuTexture = TextureData
