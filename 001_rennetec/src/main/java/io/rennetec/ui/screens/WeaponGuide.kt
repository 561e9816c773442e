/*
 * Lists the weapon guide entries, each pairing a PickupKind with a one-line description; label and
 * symbol have no backing field and are fetched from WeaponDisplay on every read.
 */
package io.rennetec.ui.screens

import io.rennetec.game.PickupKind
import io.rennetec.game.WeaponDisplay

/**
 * ammo is private and defaults to 0; only DeckGun (18) and NetGun (1) set it, and it reaches only
 * the symbol lookup, never label.
 */
enum class WeaponGuide(val kind: PickupKind, val detail: String, private val ammo: Int = 0) {
    Torpedo(PickupKind.Torpedo, "Fast straight rockets, medium range."),
    DeckGun(PickupKind.DeckGun, "Hold-to-fire long range.", 18),
    NetGun(PickupKind.NetGun, "Shotgun of three snowballs. Freeze, then ram to shatter.", 1),
    Maelstrom(PickupKind.Maelstrom, "Slow fat radioactive one-shot."),
    DepthCharge(PickupKind.DepthCharge, "Hold fire to lob farther. A ring shows the landing."),
    Ironclad(PickupKind.Ironclad, "Invincibility + ram KO."),
    Cutlass(PickupKind.Cutlass, "Spinning spikes, melee KO."),
    Surge(PickupKind.Surge, "Auto-tracking burst for several seconds."),
    SeaMine(PickupKind.SeaMine, "Drop behind."),
    DecoyBuoy(PickupKind.DecoyBuoy, "Decoy question-mark trap.");

    val label get() = WeaponDisplay.label(kind)
    val symbol get() = WeaponDisplay.symbol(kind, ammo)
}
