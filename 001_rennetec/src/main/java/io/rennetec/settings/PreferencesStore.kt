/*
 * Persists player settings in the per-user Java preferences node "io.rennetec", one key per
 * setting. load reads every key with a fallback, sanitizes the result and hands it to
 * GamepadTuning. save runs the same steps in reverse: it sanitizes, updates GamepadTuning, writes
 * each key and then flushes. The phone pad settings are stored as one encoded string rather than
 * as separate keys.
 */
package io.rennetec.settings

import io.rennetec.boats.Boat
import java.util.prefs.Preferences

object PreferencesStore {
    /**
     * Both load and save share this single node, so the two always read and write the same key
     * namespace.
     */
    private val prefs = Preferences.userRoot().node("io.rennetec")

    private const val KEY_MUSIC = "music_enabled"
    private const val KEY_SFX = "sfx_enabled"
    private const val KEY_MUTED = "muted"
    private const val KEY_BOAT = "boat_id"
    private const val KEY_BOTS = "bot_count"
    private const val KEY_DURATION = "match_duration_sec"
    private const val KEY_NAME = "display_name"
    private const val KEY_GAMER_TAG_CHOSEN = "gamer_tag_chosen"
    /**
     * Holds PhonePadSettings.encode() output, a ";"-joined string starting with "v1". If the key
     * is missing or malformed, decode returns default phone pad settings.
     */
    private const val KEY_PHONE_PAD = "phone_pad_v1"
    private const val KEY_SERVER = "server_url"
    private const val KEY_PLAY_MODE = "play_mode"
    private const val KEY_ARENA = "arena_id"
    private const val KEY_GP_DEADZONE = "gamepad_deadzone"
    private const val KEY_GP_STEER = "gamepad_steer_sensitivity"
    private const val KEY_GP_THROTTLE = "gamepad_throttle_sensitivity"
    private const val KEY_GP_INVERT_STEER = "gamepad_invert_steer"
    private const val KEY_GP_INVERT_THROTTLE = "gamepad_invert_throttle"
    private const val KEY_GP_RUMBLE = "gamepad_rumble_enabled"
    private const val KEY_GP_SWAP = "gamepad_swap_face_buttons"

    /**
     * Any absent key falls back to PlayerPreferences.default or a literal. sanitized() then clamps
     * stored values, so a saved bot count of 12 loads as 7.
     */
    fun load(): PlayerPreferences {
        val defaults = PlayerPreferences.default
        val loadedGamerTagChosen = prefs.getBoolean(KEY_GAMER_TAG_CHOSEN, false)
        // prefs.get returns null when the key was never written, and decode maps null to default
        // settings.
        val loadedPhonePad = PhonePadSettings.decode(prefs.get(KEY_PHONE_PAD, null))
        return PlayerPreferences(
        musicEnabled = prefs.getBoolean(KEY_MUSIC, true),
        sfxEnabled = prefs.getBoolean(KEY_SFX, true),
        muted = prefs.getBoolean(KEY_MUTED, false),
        boatId = prefs.get(KEY_BOAT, Boat.default.id),
        botCount = prefs.getInt(KEY_BOTS, defaults.botCount),
        matchDurationSec = prefs.getFloat(KEY_DURATION, defaults.matchDurationSec),
        displayName = prefs.get(KEY_NAME, defaults.displayName),
        serverUrl = prefs.get(KEY_SERVER, defaults.serverUrl),
        playModeId = prefs.get(KEY_PLAY_MODE, defaults.playModeId),
        arenaId = prefs.get(KEY_ARENA, defaults.arenaId),
        gamepadDeadzone = prefs.getFloat(KEY_GP_DEADZONE, defaults.gamepadDeadzone),
        gamepadSteerSensitivity = prefs.getFloat(KEY_GP_STEER, defaults.gamepadSteerSensitivity),
        gamepadThrottleSensitivity = prefs.getFloat(KEY_GP_THROTTLE, defaults.gamepadThrottleSensitivity),
        gamepadInvertSteer = prefs.getBoolean(KEY_GP_INVERT_STEER, false),
        gamepadInvertThrottle = prefs.getBoolean(KEY_GP_INVERT_THROTTLE, false),
        gamepadRumbleEnabled = prefs.getBoolean(KEY_GP_RUMBLE, true),
        gamepadSwapFaceButtons = prefs.getBoolean(KEY_GP_SWAP, false),
        gamerTagChosen = loadedGamerTagChosen,
        phonePad = loadedPhonePad,
        ).sanitized().also(GamepadTuning::update)
    }

    /**
     * The parameter shadows the prefs node, which is why the node is reached through this.prefs
     * below.
     */
    fun save(prefs: PlayerPreferences) {
        // Sanitizing before writing means the stored values are the ones load would produce
        // anyway.
        val clean = prefs.sanitized()
        // GamepadTuning is updated before any write, so it holds the new values even if a later
        // write or the flush throws.
        GamepadTuning.update(clean)
        this.prefs.putBoolean(KEY_MUSIC, clean.musicEnabled)
        this.prefs.putBoolean(KEY_SFX, clean.sfxEnabled)
        this.prefs.putBoolean(KEY_MUTED, clean.muted)
        this.prefs.put(KEY_BOAT, clean.boatId)
        this.prefs.putInt(KEY_BOTS, clean.botCount)
        this.prefs.putFloat(KEY_DURATION, clean.matchDurationSec)
        this.prefs.put(KEY_NAME, clean.displayName)
        this.prefs.putBoolean(KEY_GAMER_TAG_CHOSEN, clean.gamerTagChosen)
        this.prefs.put(KEY_PHONE_PAD, clean.phonePad.encode())
        this.prefs.put(KEY_SERVER, clean.serverUrl)
        this.prefs.put(KEY_PLAY_MODE, clean.playModeId)
        this.prefs.put(KEY_ARENA, clean.arenaId)
        this.prefs.putFloat(KEY_GP_DEADZONE, clean.gamepadDeadzone)
        this.prefs.putFloat(KEY_GP_STEER, clean.gamepadSteerSensitivity)
        this.prefs.putFloat(KEY_GP_THROTTLE, clean.gamepadThrottleSensitivity)
        this.prefs.putBoolean(KEY_GP_INVERT_STEER, clean.gamepadInvertSteer)
        this.prefs.putBoolean(KEY_GP_INVERT_THROTTLE, clean.gamepadInvertThrottle)
        this.prefs.putBoolean(KEY_GP_RUMBLE, clean.gamepadRumbleEnabled)
        this.prefs.putBoolean(KEY_GP_SWAP, clean.gamepadSwapFaceButtons)
        // Forces the pending puts to the persistent store instead of leaving them to be written
        // later.
        this.prefs.flush()
    }
}
