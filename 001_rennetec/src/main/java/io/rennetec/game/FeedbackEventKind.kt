/*
 * Names the kinds of gameplay feedback events, such as hits, drifts, hazards and respawns.
 */
package io.rennetec.game

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming an entry changes its encoded form.
 */
@Serializable
enum class FeedbackEventKind {
    MatchStart,
    MuzzleFlash,
    ProjectileImpact,
    KartHit,
    PickupCollected,
    Knockout,
    Respawn,
    DriftSpark,
    DriftBoost,
    KartImpact,
    MineDropped,
    MineExplosion,
    Bash,
    ShieldUp,
    NetFoul,
    LobSplash,
    RampLaunch,
    KartLanded,
    GeyserErupt,
    Swallowed,
}
