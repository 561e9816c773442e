/*
 * Tracks the player's XP per profile, which is either the guest profile or a signed-in uid, and
 * holds it as Compose state so the UI recomposes when it changes. awardMatch and onSignedIn call
 * load() first, which reads the stored XP once. A match award adds XP, saves it, records a
 * MatchAward, and for accounts pushes the total to the cloud in the background. Signing in
 * switches the profile and sync reconciles local and cloud XP by keeping the higher value.
 */
package io.rennetec.progression

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.rennetec.boats.Boat
import io.rennetec.net.AuthSession
import io.rennetec.purchases.PremiumBoats

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PlayerProgress {
    private const val GUEST = "guest"
    private val cloud = CloudProgress()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var profile: String = GUEST
    /**
     * Set to true by onSignedOut, which reads the guest XP itself.
     */
    private var loaded = false

    var totalXp: Long by mutableStateOf(0L)
        private set

    var lastAward: MatchAward? by mutableStateOf(null)
        private set

    /**
     * Worked out again on every read, so level always follows totalXp without separate state.
     */
    val progress: LevelProgress get() = Leveling.progress(totalXp)

    val level: Int get() = progress.level

    fun load() {
        if (loaded) return
        loaded = true
        totalXp = ProgressStore.loadXp(profile)
    }

    /**
     * Premium boats depend only on purchase access, never on level.
     */
    fun isUnlocked(boat: Boat): Boolean =
        if (boat.premium) PremiumBoats.hasAccess else level >= boat.unlockLevel

    fun playable(boat: Boat): Boat = if (isUnlocked(boat)) boat else Boat.default

    fun awardMatch(knockouts: Int, rank: Int, matchSeconds: Float) {
        load()
        val earned = Leveling.matchXp(knockouts, rank, matchSeconds)
        // Levels before and after the award let the MatchAward list the boats unlocked by crossing
        // levels.
        val before = level
        if (earned > 0L) {
            totalXp += earned
            ProgressStore.saveXp(profile, totalXp)
        }
        val after = level
        lastAward =
            MatchAward(
                xp = earned,
                levelBefore = before,
                levelAfter = after,
                unlockedBoats = Leveling.boatsUnlockedBetween(before, after),
            )
        // Captures the profile at award time, so a later profile switch does not redirect the
        // push.
        val uid = profile
        if (earned > 0L && uid != GUEST) scope.launch { push(uid) }
    }

    fun clearAward() {
        lastAward = null
    }

    internal fun previewAward(award: MatchAward, previewTotalXp: Long) {
        lastAward = award
        totalXp = previewTotalXp
    }

    fun onSignedIn(uid: String) {
        load()
        // Same account again, so there is no guest merge, only a fresh cloud sync.
        if (profile == uid) {
            scope.launch { sync(uid, mergedGuest = false) }
            return
        }
        profile = uid
        // Guest progress is carried over into the account, keeping whichever is higher.
        val guestXp = ProgressStore.loadXp(GUEST)
        // Example: account 300 and guest 500 gives 500, and the guest store is cleared later by
        // sync.
        totalXp = maxOf(ProgressStore.loadXp(uid), guestXp)
        ProgressStore.saveXp(uid, totalXp)
        scope.launch { sync(uid, mergedGuest = guestXp > 0L) }
    }

    fun onSignedOut() {
        profile = GUEST
        loaded = true
        lastAward = null
        totalXp = ProgressStore.loadXp(GUEST)
    }

    suspend fun deleteCloudRecord(uid: String) {
        val token = AuthSession.idToken() ?: return
        cloud.delete(uid, token)
    }

    fun onAccountDeleted(uid: String) {
        ProgressStore.saveXp(uid, 0L)
        onSignedOut()
    }

    fun onAccountDeletionFailed(uid: String) {
        if (profile == uid) scope.launch { push(uid) }
    }

    // Merges local and cloud XP; the guest store is only cleared once the cloud holds the merged value.
    private suspend fun sync(uid: String, mergedGuest: Boolean) {
        val token = AuthSession.idToken() ?: return
        val cloudXp = cloud.fetchXp(uid, token) ?: return
        // The profile may have changed during the network calls, so the result is dropped rather
        // than written into another profile.
        if (profile != uid) return
        val merged = max(cloudXp, totalXp)
        totalXp = merged
        ProgressStore.saveXp(uid, merged)
        // Example: cloud 400 and local 500 raise the cloud to 500; if raiseXp returns false, the
        // guest XP is kept.
        val saved = if (merged > cloudXp) {
            cloud.raiseXp(uid, token, merged)
        } else {
            true
        }
        if (saved && mergedGuest) ProgressStore.saveXp(GUEST, 0L)
    }

    private suspend fun push(uid: String) {
        val token = AuthSession.idToken() ?: return
        cloud.raiseXp(uid, token, ProgressStore.loadXp(uid))
    }
}
