/*
 * Names each synthesized sound; MacOpenAlMixer keeps one buffer for each sound that
 * AudioSynth.combatEffects returns.
 */
package io.rennetec.audio

/** Every synthesized sound; [AudioSynth] renders each one. */
enum class SoundId {
	Fire, Hit, TorpedoLaunch, HeavyLaunch, NetLaunch, MineDrop, Ability, Explosion, Knockout,
	Pickup, Boost, Burn, CountBeep, CountGo, Respawn, UiClick, RocketBlast, NukeBlast,
}
