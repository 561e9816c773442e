package io.rennetec.render.gpu

/** What a scene instance stands for. */
enum class InstanceKind { Static, Kart, Projectile, Pickup, Effect }
