/*
 * Names the two utility panels, Settings and Kart, visible only within this module.
 */
package io.rennetec.ui.screens

internal enum class UtilityPanel { Settings, Kart }
