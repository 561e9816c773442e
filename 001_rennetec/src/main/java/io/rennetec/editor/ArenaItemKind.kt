package io.rennetec.editor

/** The indexed kinds of [ArenaItem], each with its display label. */
enum class ArenaItemKind(val label: String) {
    /**
     * Each entry shares its name with an indexed ArenaItem type; the label is the display text,
     * e.g. Pit shows "Fire pit".
     */
    Pod("Pod"), Pit("Fire pit"), Boost("Boost pad"),
    Ramp("Ramp"), Whirlpool("Whirlpool"), Current("Current"), Geyser("Geyser"),
    Shallow("Shallows"), Spawn("Start pad"), Respawn("Respawn"), Crate("Crate pad"),
}
