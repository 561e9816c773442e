/*
 * Carries immutable display values; every property is a val, so any change requires building a new
 * HomeState.
 */
package io.rennetec.ui.screens

import io.rennetec.boats.Boat
import io.rennetec.progression.LevelProgress

class HomeState(
    val displayName: String,
    val progress: LevelProgress,
    val boat: Boat,
    val arenaId: String,
    val signedIn: Boolean,
    val signInBusy: Boolean,
    val premiumOwned: Boolean,
    val animate: Boolean,
)
