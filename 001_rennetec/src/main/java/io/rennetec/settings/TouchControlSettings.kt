package io.rennetec.settings

/**
 * Cache of the touch-control settings, mirrored from [PlayerPreferences]
 * by [update].
 */
object TouchControlSettings {

    /** The stick and fire button layout. */
    @Volatile
    var layout: TouchControlLayout = TouchControlLayout()
        private set

    /** Stick or four-button; mirrored alongside the layout. */
    @Volatile
    var scheme: TouchScheme = TouchScheme.Stick
        private set

    /** The four-button pad layout. */
    @Volatile
    var pad: TouchPadLayout = TouchPadLayout()
        private set

    /** Re-reads the settings from [prefs]. */
    fun update(prefs: PlayerPreferences) {
        // Each field is sanitized again on read, so values written to the preferences by any path
        // are clamped before use.
        pad = prefs.touchPadLayout.sanitized()
        layout = prefs.touchLayout.sanitized()
        // The three fields are set one by one; a reader on another thread may briefly see the new
        // pad or layout with the old scheme.
        scheme = prefs.touchScheme
    }
}
