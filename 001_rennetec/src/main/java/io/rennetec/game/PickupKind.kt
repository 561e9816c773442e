package io.rennetec.game

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the encoded value.
 */
@Serializable
enum class PickupKind {
    Torpedo,
    DeckGun,
    NetGun,
    Maelstrom,
    /**
     * Lobbed, yet never spawned from a crate.
     */
    Broadside,
    DepthCharge,
    Ironclad,
    Cutlass,
    Surge,
    SeaMine,
    DecoyBuoy;

    val isAutomatic: Boolean
        get() = this == DeckGun

    val isLobbed: Boolean
        get() = this == Broadside || this == DepthCharge

    /**
     * Whether this kind may be spawned from a crate. Every kind except the
     * broadside does.
     */
    val spawnsFromCrate: Boolean
        get() = this != Broadside
}
