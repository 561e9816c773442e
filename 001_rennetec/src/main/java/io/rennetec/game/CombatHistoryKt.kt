@file:JvmName("CombatHistoryKt")

package io.rennetec.game

/** Max hindsight for projectile collision checks. */
const val MAX_PROJECTILE_REWIND_TICKS = 6

const val REMOTE_LEAD_MAX_SECONDS = 0.20f
