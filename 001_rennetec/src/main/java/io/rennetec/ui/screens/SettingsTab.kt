/*
 * Defines the fixed set of settings tabs, each pairing a tab label with a heading title, a " ·
 * "-separated kicker and a menu glyph.
 */
package io.rennetec.ui.screens

import io.rennetec.ui.components.MenuGlyph

enum class SettingsTab(val label: String, val title: String, val kicker: String, val glyph: MenuGlyph) {
    Game("GAME", "GAME", "SOUND · FEEL · MATCH", MenuGlyph.Gear),
    Controls("CONTROLS", "CONTROLS", "TOUCH · CONTROLLER", MenuGlyph.Play),
    Account("ACCOUNT", "ACCOUNT", "PROFILE · SIGN-IN · PURCHASES", MenuGlyph.People),
    /**
     * Guide is the only entry whose title differs from its label.
     */
    Guide("GUIDE", "HOW TO BRAWL", "WEAPONS · TIPS", MenuGlyph.Map)
}
