package io.rennetec.net

/** Outcome counts and p95 timings for combat actions. */
data class CombatTimingStats(
    val samples: Int = 0, val feedbackP95Ms: Int = 0, val confirmationP95Ms: Int = 0,
    val accepted: Int = 0, val rejected: Int = 0, val expired: Int = 0,
    val fireFeedbackP95Ms: Int = 0, val fireConfirmationP95Ms: Int = 0,
    val pickupFeedbackP95Ms: Int = 0, val pickupConfirmationP95Ms: Int = 0,
)
