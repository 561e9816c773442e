/*
 * Lists ten glyph choices, People through Close, as enum constants.
 */
package io.rennetec.ui.components

enum class MenuGlyph { People, Map, Gear, Globe, Plus, Pin, Play, Boat, Pad, Close }
