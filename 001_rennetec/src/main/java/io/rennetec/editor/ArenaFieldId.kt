/*
 * Enumerates the 23 keys an ArenaField can carry as its id.
 */
package io.rennetec.editor

internal enum class ArenaFieldId {
    /**
     * Ordinals follow declaration order, so X is 0 and GripScale is 22.
     */
    X,
    Z,
    Width, Height, CornerRadius,
    NorthRampStart, NorthDeckStart, SouthDeckEnd, SouthRampEnd,
    DeckHeight, EdgeWidth, RiseHeight,
    Radius, CoreRadius, Pull,
    Swirl, Strength, Period,
    Active, Phase, LaunchSpeed,
    SpeedScale, GripScale,
}
