package io.rennetec.settings

/**
 * The preferences for the phone controller:
 *
 * - [schemeId]: which control style is active.
 * - [stickAutoThrottle]: automatic throttle for the stick scheme.
 *   Off by default.
 * - [tiltSensitivity]: how much physical tilt feeds the steering axis,
 *   as an index into [TILT_FULL_LOCK_DEGREES].
 * - [invertTilt]: reverses the tilt steering direction.
 * - [leftHanded]: mirror the controls.
 * - [vibration]: vibration feedback. On by default.
 */
data class PhonePadSettings(
    val schemeId: String = TouchScheme.Stick.id,
    val stickAutoThrottle: Boolean = false,
    val tiltSensitivity: Int = 1,
    val invertTilt: Boolean = false,
    val leftHanded: Boolean = false,
    val vibration: Boolean = true,
) {
    /**
     * Resolves through TouchScheme.fromId, so encode and sanitized write back that resolved id,
     * not the raw schemeId.
     */
    val scheme: TouchScheme get() = TouchScheme.fromId(schemeId)

    /** The physical tilt angle that maps to full steering lock. */
    val tiltFullLockDegrees: Float get() = TILT_FULL_LOCK_DEGREES[tiltSensitivity.coerceIn(0, 2)]

    /** A copy with the scheme id and tilt sensitivity coerced back to valid values. */
    fun sanitized(): PhonePadSettings = copy(
        schemeId = scheme.id,
        tiltSensitivity = tiltSensitivity.coerceIn(0, 2),
    )

    /**
     * Compact persistence form, prefixed with a version tag.
     */
    fun encode(): String = listOf(
        "v1",
        scheme.id,
        flag(stickAutoThrottle),
        tiltSensitivity.coerceIn(0, 2).toString(),
        flag(invertTilt),
        flag(leftHanded),
        flag(vibration),
    ).joinToString(";")

    /**
     * Tilt sensitivity indexes TILT_FULL_LOCK_DEGREES and TILT_LABELS by the same 0..2 index, so
     * the two must stay the same length and order.
     */
    companion object {
        /**
         * How far the phone has to be tilted to reach full steering lock,
         * in degrees. Lower = more sensitive.
         */
        val TILT_FULL_LOCK_DEGREES = floatArrayOf(36f, 26f, 18f)
        // Entry i names TILT_FULL_LOCK_DEGREES[i]: index 2 is 18 degrees, the most sensitive.
        val TILT_LABELS = listOf("LOW", "MEDIUM", "HIGH")

        // Decode reads only "1" as true, except vibration, which reads anything but "0" as true.
        private fun flag(value: Boolean) = if (value) "1" else "0"

        // Null, a wrong version tag or fewer than seven fields all give the defaults; extra fields
        // are ignored. A non-numeric sensitivity falls back to 1 (26 degrees).
        fun decode(saved: String?): PhonePadSettings {
            if (saved == null) return PhonePadSettings()
            val fields = saved.split(';')
            // Checks the field count before the tag, so "v1" alone still yields defaults instead
            // of an index error.
            if (fields.size < 7 || fields[0] != "v1") return PhonePadSettings()
            return PhonePadSettings(
                schemeId = fields[1],
                stickAutoThrottle = fields[2] == "1",
                tiltSensitivity = fields[3].toIntOrNull() ?: 1,
                invertTilt = fields[4] == "1",
                leftHanded = fields[5] == "1",
                vibration = fields[6] != "0",
            ).sanitized()
        }
    }
}
