package io.rennetec.settings

/**
 * Position and size of the two on-screen touch controls — the stick and the
 * fire button — as fractions ([0, 1]) of the playfield.
 *
 * @property stickX the stick's horizontal centre on the playfield
 * @property stickY its vertical centre
 * @property fireX the fire button's horizontal centre
 * @property fireY its vertical centre
 * @property stickScale multiplier applied to the stick's base size
 * @property fireScale multiplier applied to the fire button's base size
 */
data class TouchControlLayout(
    val stickX: Float = STOCK_STICK_X,
    val stickY: Float = STOCK_STICK_Y,
    val fireX: Float = STOCK_FIRE_X,
    val fireY: Float = STOCK_FIRE_Y,
    val stickScale: Float = 1f,
    val fireScale: Float = 1f,
) {

    /** This layout with every field clamped into its drawable range. */
    fun sanitized(): TouchControlLayout = TouchControlLayout(
        stickX = stickX.clean(STOCK_STICK_X, 0f, 1f),
        stickY = stickY.clean(STOCK_STICK_Y, 0f, 1f),
        fireX = fireX.clean(STOCK_FIRE_X, 0f, 1f),
        fireY = fireY.clean(STOCK_FIRE_Y, 0f, 1f),
        stickScale = stickScale.clean(1f, MIN_SCALE, MAX_SCALE),
        fireScale = fireScale.clean(1f, MIN_SCALE, MAX_SCALE),
    )

    /** This layout with its controls' x positions mirrored. */
    fun mirrored(): TouchControlLayout = copy(
        stickX = 1f - stickX,
        fireX = 1f - fireX,
    ).sanitized()

    /** Encodes [sanitized] into the comma-separated preference form. */
    fun encode(): String {
        // Sanitizing first keeps NaN, infinite or out-of-range fields out of the stored string, so
        // decode reads back what was drawn.
        val clean = sanitized()
        return listOf(clean.stickX, clean.stickY, clean.fireX, clean.fireY, clean.stickScale, clean.fireScale)
            .joinToString(",")
    }

    companion object {
        /** Smallest allowed scale multiplier. */
        const val MIN_SCALE = 0.5f

        /** Largest allowed scale multiplier. */
        const val MAX_SCALE = 1.5f

        /** Base that legacy scale values are divided by in [restore]. */
        const val BASE_SCALE = 1.5f

        /** Base that the legacy stock stick scale is divided by in [restore]. */
        const val BUTTONS_BASE_SCALE = 1.3499999f

        /** Stock stick centre x. */
        const val STOCK_STICK_X = 0.10f

        /** Stock stick centre y. */
        const val STOCK_STICK_Y = 0.80f

        /** Stock fire centre x. */
        const val STOCK_FIRE_X = 0.86f

        /** Stock fire centre y. */
        const val STOCK_FIRE_Y = 0.65f

        /** Legacy layout that [restore] treats as the untouched stock one. */
        private val LEGACY_STOCK = TouchControlLayout(0f, 1f, 1f, 1f, BUTTONS_BASE_SCALE, BASE_SCALE)

        /**
         * Decodes [raw], falling back to the defaults for a missing or
         * corrupt value.
         */
        fun decode(raw: String?): TouchControlLayout {
            // Exactly six parseable numbers are required; a null, empty, short, long or partly
            // non-numeric value yields the stock layout rather than a mix of parsed and default
            // fields.
            val values = raw?.split(',')?.map { it.toFloatOrNull() }
                ?.takeIf { it.size == 6 && it.none { value -> value == null } }
                ?.map { it!! }
                ?: return TouchControlLayout()
            // Sanitizing here turns a stored NaN or infinity into the stock value and clamps, e.g.
            // a stick x of 1.2 becomes 1 and a scale of 3 becomes 1.5.
            return TouchControlLayout(
                stickX = values[0],
                stickY = values[1],
                fireX = values[2],
                fireY = values[3],
                stickScale = values[4],
                fireScale = values[5],
            ).sanitized()
        }

        /**
         * Restores the saved layout, migrating the [legacy] one when no
         * layout was ever saved: its scale values are divided by their old
         * base. The legacy stock layout migrates to the defaults unless
         * [padArranged] is set.
         */
        fun restore(saved: String?, legacy: String?, padArranged: Boolean): TouchControlLayout {
            // A saved value wins even when corrupt: decode then gives the defaults and the legacy
            // value is never consulted.
            if (saved != null) return decode(saved)
            val raw = legacy?.split(',')?.map { it.toFloatOrNull() }
                ?.takeIf { it.size == 6 && it.none { value -> value == null } }
                ?.map { it!! }
                ?: return TouchControlLayout()
            // Equality with LEGACY_STOCK below compares all six fields, scales included, so this
            // is built before any rescaling.
            val migrated = TouchControlLayout(
                stickX = raw[0],
                stickY = raw[1],
                fireX = raw[2],
                fireY = raw[3],
                stickScale = raw[4],
                fireScale = raw[5],
            )
            // The legacy stock layout counts as untouched and moves to the new stock positions; it
            // is kept only when the pad was arranged.
            if (migrated == LEGACY_STOCK && !padArranged) return TouchControlLayout()
            // The kept legacy stock stick uses its own base, so a legacy scale of 1.3499999
            // becomes exactly 1; other layouts divide by 1.5, e.g. 1.5 becomes 1.
            val stickBase = if (migrated == LEGACY_STOCK) BUTTONS_BASE_SCALE else BASE_SCALE
            return migrated.copy(
                stickScale = migrated.stickScale / stickBase,
                fireScale = migrated.fireScale / BASE_SCALE,
            ).sanitized()
        }

        /**
         * Non-finite values take the fallback because coerceIn leaves NaN unchanged and it would
         * reach the drawing code.
         */
        private fun Float.clean(fallback: Float, min: Float, max: Float): Float =
            if (!isFinite()) fallback else coerceIn(min, max)
    }
}
