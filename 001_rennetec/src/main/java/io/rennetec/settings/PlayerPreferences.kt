package io.rennetec.settings

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaRoster
import kotlin.math.abs

/**
 * NaN and infinities take the fallback, because coerceIn would pass NaN through unchanged.
 */
private fun sanitizeAxis(value: Float, fallback: Float, min: Float, max: Float): Float =
    if (value.isNaN() || value.isInfinite()) fallback else value.coerceIn(min, max)


/**
 * User-facing settings.
 */
data class PlayerPreferences(
    /** Always forced false by [sanitized]. */
    val musicEnabled: Boolean = false,
    val sfxEnabled: Boolean = true,
    val muted: Boolean = false,
    val boatId: String = Boat.default.id,
    val botCount: Int = 5,
    val matchDurationSec: Float = 180f,
    val displayName: String = "Skipper",
    val serverUrl: String = DEFAULT_SERVER_URL,
    val playModeId: String = PlayMode.Offline.id,
    val arenaId: String = "beacon-bay",
    /** Inner deadzone of the gamepad stick. */
    val gamepadDeadzone: Float = 0.15f,
    /** Multiplier on the gamepad steering response. */
    val gamepadSteerSensitivity: Float = 1.0f,
    /** Multiplier on the gamepad throttle response. */
    val gamepadThrottleSensitivity: Float = 1.0f,
    /** Flip the steer axis. */
    val gamepadInvertSteer: Boolean = false,
    /** Flip the throttle axis. */
    val gamepadInvertThrottle: Boolean = false,
    /** Master toggle for gamepad vibration. */
    val gamepadRumbleEnabled: Boolean = true,
    /**
     * Swap the primary and alternate face-button actions.
     */
    val gamepadSwapFaceButtons: Boolean = false,
    /**
     * True once the player has actively picked a gamer tag. Until then
     * [displayName] is just the default fill. [sanitized] clears it when
     * [displayName] is not a valid gamer tag.
     */
    val gamerTagChosen: Boolean = false,
    /** Player's touch control layout; `sanitized` clamps it. */
    val touchLayout: TouchControlLayout = TouchControlLayout(),
    /** Which touch scheme is in effect ([TouchScheme.id]); defaults to
     *  [TouchScheme.Stick]. */
    val touchSchemeId: String = TouchScheme.Stick.id,
    /** On-screen gamepad-pad layout; `sanitized` clamps it. */
    val touchPadLayout: TouchPadLayout = TouchPadLayout(),
    /** Phone gamepad settings; `sanitized` clamps it. */
    val phonePad: PhonePadSettings = PhonePadSettings(),
) {
    /** Host label for [serverUrl] (e.g. returns "match.server.example"
     *  from "wss://match.server.example/v6/play"), or the raw URL when
     *  no host can be taken from it. */
    val serverLabel: String
        get() = serverUrl.substringAfter("://").substringBefore('/').ifBlank { serverUrl }

    /**
     * An unknown id is resolved through fromId, and sanitized() then writes the resolved id back
     * into playModeId.
     */
    val playMode: PlayMode get() = PlayMode.fromId(playModeId)
    /**
     * This resolves through TouchScheme.fromId, and sanitized() persists the resolved id, just as
     * it does for playModeId.
     */
    val touchScheme: TouchScheme get() = TouchScheme.fromId(touchSchemeId)

    /**
     * sanitized() stores boat.id, so an unknown boatId is replaced by whatever Boat.fromId
     * returns.
     */
    val boat: Boat get() = Boat.fromId(boatId)

    /**
     * The config is sanitized on its own, so the match gets valid values even when these prefs
     * were never sanitized.
     */
    fun toMatchConfig(): MatchConfig = MatchConfig(
        botCount = botCount,
        matchDurationSec = matchDurationSec,
        playerBoatId = boatId,
        arenaId = arenaId,
    ).sanitized()

    /** Returns a prefs copy where every field is in a valid range. */
    fun sanitized(): PlayerPreferences = copy(
        musicEnabled = false,
        playModeId = PlayMode.fromId(playModeId).id,
        botCount = botCount.coerceIn(0, 7),
        matchDurationSec = MatchConfig.allowedDurations.minByOrNull { abs(it - matchDurationSec) }
            ?: 180f,
        boatId = boat.id,
        displayName = GamerTags.normalize(displayName),
        gamerTagChosen = gamerTagChosen && GamerTags.isValid(displayName),
        serverUrl = normalizeServerUrl(serverUrl),
        arenaId = ArenaRoster.sanitizeId(arenaId).ifEmpty { "beacon-bay" },
        gamepadDeadzone = sanitizeAxis(gamepadDeadzone, 0.15f, GAMEPAD_DEADZONE_MIN, GAMEPAD_DEADZONE_MAX),
        gamepadSteerSensitivity = sanitizeAxis(gamepadSteerSensitivity, 1.0f,
            GAMEPAD_SENSITIVITY_MIN, GAMEPAD_SENSITIVITY_MAX),
        gamepadThrottleSensitivity = sanitizeAxis(gamepadThrottleSensitivity, 1.0f,
            GAMEPAD_SENSITIVITY_MIN, GAMEPAD_SENSITIVITY_MAX),
        touchLayout = touchLayout.sanitized(),
        touchSchemeId = touchScheme.id,
        touchPadLayout = touchPadLayout.sanitized(),
        phonePad = phonePad.sanitized(),
    )

    /**
     * defaultServerUrl and defaultSocketScheme are mutable vars, so they should be set before any
     * defaults or normalization read them.
     */
    companion object {
        /** Max display-name length. */
        const val MAX_NAME_LENGTH = 16

        /** Gamepad deadzone (stick motion treated as zero) range. */
        const val GAMEPAD_DEADZONE_MIN = 0.05f
        // sanitizeAxis applies this as the upper bound, with 0.15 as the fallback value.
        const val GAMEPAD_DEADZONE_MAX = 0.35f

        /** Gamepad steer/throttle sensitivity multiplier range. */
        const val GAMEPAD_SENSITIVITY_MIN = 0.5f
        // With this bound and MIN, the steer and throttle multipliers can range from half speed to
        // double.
        const val GAMEPAD_SENSITIVITY_MAX = 2.0f

        /** Production match server. */
        const val PRODUCTION_SERVER_URL: String = "wss://match.server.example/v6/play"

        /** The build-default server URL used for fresh defaults and
         *  [normalizeServerUrl]'s fallback. */
        var defaultServerUrl: String = PRODUCTION_SERVER_URL

        /** Scheme prefixed by [normalizeServerUrl] to a bare `host:port`
         *  entry. */
        var defaultSocketScheme: String = "ws"

        /** Same as [defaultServerUrl]. */
        val DEFAULT_SERVER_URL: String
            get() = defaultServerUrl

        // This is built when the companion loads, so it captures serverUrl from defaultServerUrl
        // at that moment, and later changes to that var do not reach it.
        val default: PlayerPreferences = PlayerPreferences()

        /** Turns a user-entered server string into a full match URL:
         *  prefixes a bare host[:port] with [defaultSocketScheme] and
         *  appends `/play` when there is no path; blank falls back to
         *  [DEFAULT_SERVER_URL]. */
        fun normalizeServerUrl(raw: String): String {
            // Outer spaces are trimmed before the blank check and before the "://" search, so
            // pasted input with padding still parses.
            val trimmed = raw.trim()
            if (trimmed.isBlank()) return DEFAULT_SERVER_URL
            val base = if (trimmed.contains("://")) trimmed
            else "$defaultSocketScheme://$trimmed"
            val schemeEnd = base.indexOf("://")
            // Both branches above leave "://" in base, so this fallback only guards the search
            // that follows.
            if (schemeEnd < 0) return DEFAULT_SERVER_URL
            val slash = base.indexOf('/', schemeEnd + 3)
            return if (slash < 0 || base.substring(slash).all { it == '/' }) base.trimEnd('/') + "/play" else base
        }
    }
}
