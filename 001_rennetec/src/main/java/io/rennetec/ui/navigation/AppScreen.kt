/*
 * Enumerates six screen values, one per destination the UI can show.
 */
package io.rennetec.ui.navigation

enum class AppScreen { Menu, Game, OnlineLobby, Editor, LocalParty, PhonePad }
