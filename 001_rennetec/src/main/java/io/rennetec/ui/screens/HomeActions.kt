/*
 * Groups callbacks into one value passed around together; onLocalParty, onSignIn and onOpenEditor
 * are nullable, so callers must null-check them before invoking.
 */
package io.rennetec.ui.screens

class HomeActions(
    val onPlay: () -> Unit,
    val onCreateRoom: () -> Unit,
    val onJoinRoom: () -> Unit,
    val onLocalParty: (() -> Unit)?,
    val onBoats: () -> Unit,
    val onRename: (String) -> Unit,
    val onSignIn: (() -> Unit)?,
    val onSelectArena: (String) -> Unit,
    val onPremium: () -> Unit,
    val onSettings: () -> Unit,
    val onGamepad: () -> Unit,
    val onOpenEditor: (() -> Unit)?,
)
