/*
 * Control roles for touch input; TouchControlGeometry.hitTest returns only Drive or Fire.
 */
package io.rennetec.ui.hud

enum class TouchControlTarget { Drive, Fire, TurnLeft, TurnRight, Brake }
