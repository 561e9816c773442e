package io.rennetec.game

/** HUD display / label strings for [PickupKind]. Pure — safe from unit tests. */
object WeaponDisplay {
    /** Weapon name; [ammo] is not part of it. */
    fun label(kind: PickupKind?, ammo: Int = 0): String = when (kind) {
        null -> "EMPTY"
        PickupKind.Torpedo -> "ROCKETS"
        PickupKind.DeckGun -> "BULLETS"
        PickupKind.NetGun -> "SNOWBALL"
        PickupKind.Maelstrom -> "NUKE"
        PickupKind.Broadside -> "CANNON"
        PickupKind.DepthCharge -> "LOB-GRENUKE"
        PickupKind.Ironclad -> "STAR"
        PickupKind.Cutlass -> "SPIKY MACE"
        PickupKind.Surge -> "MACHINE GUN"
        PickupKind.SeaMine -> "MINES"
        PickupKind.DecoyBuoy -> "FAKE CRATE"
    }

    /** HUD caption: weapon name plus fire control, hold hint or remaining machine gun seconds. */
    fun hudCaption(kind: PickupKind?, ammo: Int = 0, touch: Boolean, machineGunTimer: Float = 0f): String {
        // A running machine gun timer with no held weapon still shows the machine gun with whole
        // seconds left, rounded up: 2.3s shows "3s", 0.4s shows "1s".
        if (kind == null && machineGunTimer > 0f) {
            return "${label(PickupKind.Surge)}  |  ${machineGunTimer.toInt() + 1}s"
        }
        // DeckGun and NetGun captions carry their ammo count via compactLabel; other kinds show
        // the plain name.
        val name = compactLabel(kind, ammo)
        val fire = if (touch) "TAP" else "SPACE"
        return when (kind) {
            null -> "EMPTY  |  GRAB ? CRATE"
            PickupKind.DeckGun -> "$name  |  HOLD"
            PickupKind.DepthCharge -> "$name  |  HOLD TO LOB"
            // Surge with a running timer shows seconds left instead of the fire control.
            PickupKind.Surge -> if (machineGunTimer > 0f) {
                "$name  |  ${machineGunTimer.toInt() + 1}s"
            } else {
                "$name  |  $fire"
            }
            else -> "$name  |  $fire"
        }
    }

    /**
     * Number for the HUD ammo chip, or null to hide it; zero or negative ammo also hides it.
     */
    fun ammoChipCount(kind: PickupKind?, ammo: Int, machineGunTimer: Float): Int? = when (kind) {
        // Same rounding as the caption, so chip and caption agree on the seconds shown.
        null -> if (machineGunTimer > 0f) machineGunTimer.toInt() + 1 else null
        PickupKind.Torpedo, PickupKind.DeckGun, PickupKind.NetGun, PickupKind.Broadside,
        PickupKind.DepthCharge, PickupKind.SeaMine, PickupKind.DecoyBuoy -> ammo.takeIf { it > 0 }
        // Single-use items always show one chip regardless of ammo.
        PickupKind.Maelstrom, PickupKind.Ironclad, PickupKind.Cutlass -> 1
        // A running timer takes priority over Surge ammo.
        PickupKind.Surge -> if (machineGunTimer > 0f) {
            machineGunTimer.toInt() + 1
        } else {
            ammo.takeIf { it > 0 }
        }
    }

    /** Compact label with a hold reminder for DeckGun and a hold-lob reminder for DepthCharge. */
    fun actionHint(kind: PickupKind?, ammo: Int = 0): String = when (kind) {
        // Unlike hudCaption, this wording says "A ? CRATE" and has no "EMPTY" prefix.
        null -> "GRAB A ? CRATE"
        PickupKind.DeckGun -> "${compactLabel(kind, ammo)}  |  HOLD"
        PickupKind.DepthCharge -> "${compactLabel(kind, ammo)}  |  HOLD TO LOB"
        else -> compactLabel(kind, ammo)
    }

    /** Full weapon name; DeckGun and NetGun also show their ammo count. */
    fun compactLabel(kind: PickupKind?, ammo: Int = 0): String = when (kind) {
        PickupKind.DeckGun -> "BULLETS x$ammo"
        PickupKind.NetGun -> "SNOWBALL x$ammo"
        else -> label(kind, ammo)
    }

    fun symbol(kind: PickupKind?, ammo: Int = 0): String = when (kind) {
        null -> "-"
        PickupKind.Torpedo -> "R"
        // Ammo kinds show their count instead of a letter, so zero ammo shows "0".
        PickupKind.DeckGun -> "$ammo"
        PickupKind.NetGun -> "$ammo"
        PickupKind.Maelstrom -> "N"
        PickupKind.Broadside -> "C"
        PickupKind.DepthCharge -> "G"
        PickupKind.Ironclad -> "*"
        PickupKind.Cutlass -> "X"
        PickupKind.Surge -> "MG"
        PickupKind.SeaMine -> "M"
        PickupKind.DecoyBuoy -> "?"
    }

    /** Asset path of the HUD weapon icon; empty when no weapon is held. */
    fun iconKey(kind: PickupKind?): String = when (kind) {
        // Callers must treat an empty key as no icon rather than load it.
        null -> ""
        PickupKind.Torpedo -> "hud/icon-rocket.png"
        PickupKind.DeckGun -> "hud/icon-rapid.png"
        PickupKind.NetGun -> "hud/icon-snow.png"
        PickupKind.Maelstrom -> "hud/icon-nuke.png"
        PickupKind.Broadside -> "hud/icon-cannon.png"
        PickupKind.DepthCharge -> "hud/icon-grenade.png"
        PickupKind.Ironclad -> "hud/icon-star.png"
        PickupKind.Cutlass -> "hud/icon-mace.png"
        PickupKind.Surge -> "hud/icon-mg.png"
        PickupKind.SeaMine -> "hud/icon-mine.png"
        PickupKind.DecoyBuoy -> "hud/icon-fake.png"
    }

    /** A running machine gun timer counts as a held item even if no weapon is held. */
    fun visibleKind(kind: PickupKind?, machineGunTimer: Float): PickupKind? =
        kind ?: if (machineGunTimer > 0f) PickupKind.Surge else null
}
