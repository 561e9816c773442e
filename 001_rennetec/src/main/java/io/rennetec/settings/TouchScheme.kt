package io.rennetec.settings

/**
 * The three ways to steer on a touch screen.
 */
enum class TouchScheme(
    val id: String,
    val label: String,
    val summary: String,
) {
    Stick(
        id = "stick",
        label = "JOYSTICK",
        summary = "A thumb stick steers and drives. Fire with the other thumb.",
    ),
    Buttons(
        id = "buttons",
        label = "BUTTONS",
        summary = "Drives itself. Tap left or right to turn, pedal to brake and reverse.",
    ),
    Tilt(
        id = "tilt",
        label = "GYRO",
        summary = "Drives itself. Tilt the phone to steer, pedal to brake, tap to fire.",
    ),
    /**
     * Ids are stored in saved settings, so changing one resets players to the stick.
     */
    ;

    /** Every scheme except the stick drives itself */
    val autoThrottle: Boolean get() = this != Stick

    /** Only the gyro scheme steers by tilting the phone */
    val steersByTilt: Boolean get() = this == Tilt

    companion object {
        /**
         * Unknown or null ids fall back to the stick scheme.
         */
        fun fromId(id: String?): TouchScheme =
            entries.firstOrNull { it.id == id } ?: Stick
    }
}
