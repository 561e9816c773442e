/*
 * Runs client-side prediction of the local kart's combat: it shows shots, mines, pickup claims and
 * feedback events at once, then settles them against authoritative snapshots. step() turns input
 * into predicted actions and pickup claims on a shadow copy of the kart, and advance() ages and
 * moves them each frame. reconcile() drops entries that a snapshot accepts or rejects and can
 * rebase the shadow inventory, while confirms() pairs server events with local echoes so they are
 * not shown twice. Every pending entry is reported to timing under a key, "a:actionId:ordinal" or
 * "p:pickupId", from begin through resolve, expire or presentation.
 */
package io.rennetec.net

import io.rennetec.game.ActionConfirmation
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameEngine
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.Kart
import io.rennetec.game.MatchPhase
import io.rennetec.game.Mine
import io.rennetec.game.Pickup
import io.rennetec.game.PickupKind
import io.rennetec.game.PlayerInput
import io.rennetec.game.Projectile
import io.rennetec.game.Vector2

/**
 * Recent accepted player actions rendered immediately while authority resolves.
 * Accepted commands are removed on a matching receipt, or on their echoed input
 * acknowledgement when an older authority does not yet return receipts.
 */
class LocalCombatFeedback(
    private val engine: GameEngine,
    private val seat: Int,
    val timing: CombatTiming = CombatTiming(),
) {
    /**
     * One predicted fire. actionId is shared by every shot from one press, and ordinal counts them
     * from 1. ammoSpent and kind let reconcile replay the action on a rebased kart.
     */
    private data class Action(
        val tick: Long,
        val actionId: Long,
        val ordinal: Int,
        val preview: GameEngine.ActionPreview,
        val collectionId: Int?,
        val kind: PickupKind?,
        val ammoSpent: Int,
        var age: Float = 0f,
        var acknowledgedAt: Long? = null,
    )
    /**
     * A local claim on a pickup, keyed in touched by pickup id. acknowledgedAt is the snapshot
     * tick that first acknowledged its input tick, and the rejection grace counts from it.
     */
    private data class Collection(
        val tick: Long,
        val kind: PickupKind,
        var age: Float = 0f,
        var acknowledgedAt: Long? = null,
    )

    private val actions = mutableListOf<Action>()
    /**
     * Copies of emitted events that last 0.7 s, so confirms() can match the server's version of
     * each event once.
     */
    private val echoes = mutableListOf<Echo>()
    /**
     * Insertion-ordered, so keys.lastOrNull() in step() gives the most recent claim.
     */
    private val touched = linkedMapOf<Int, Collection>()
    /**
     * Pickup ids that must not be claimed again while the kart is still touching them.
     */
    private val rejectedPickups = mutableSetOf<Int>()
    /**
     * Gap from predicted to authoritative position for each confirmed projectile. It is added when
     * drawing and fades out in advance().
     */
    private val offsets = mutableMapOf<Int, Vector2>()
    private var knownProjectiles = setOf<Int>()
    private var shadow: Kart? = null
    private var down = false
    private var armed = false
    private var charge = 0f
    private var collisionCooldown = 0f
    /**
     * Local entities get negative ids counting down from -1, so each predicted id is unique here.
     */
    private var nextId = -1
    private var actionId = 0L
    private var ordinal = 0
    private var sinceSnapshot = 0f
    private val _events = mutableListOf<GameFeedbackEvent>()
    val events: List<GameFeedbackEvent> get() = _events

    /**
     * Predict-ahead has a hard display freshness bound. A delayed or stopped
     * authority stream must not continue extrapolating weapon markers into a
     * match that may already have changed on the server.
     */
    fun advance(dt: Float) {
        sinceSnapshot += dt
        // With no snapshot for more than 1.25 s, all prediction is dropped rather than run on.
        if (sinceSnapshot > MAX_SILENCE_SEC) { clear(); return }
        actions.forEach { action ->
            action.age += dt
            action.preview.projectiles.forEach {
                it.previousPosition = it.position.copy()
                it.position += it.velocity.scaled(dt)
                it.altitude += it.verticalVelocity * dt - 0.5f * it.gravity * dt * dt
                it.verticalVelocity -= it.gravity * dt
                it.previousAltitude = it.altitude
                // A predicted projectile dies below ground or when it is inside an obstacle's
                // rectangle at or below that obstacle's elevation.
                if (it.altitude < 0f || engine.obstacles.any { o -> it.altitude <= o.elevation && it.position.x in o.x..(o.x + o.width) && it.position.y in o.y..(o.y + o.height) }) it.alive = false
            }
        }
        val expiredActions = actions.filter { it.age > 1.25f }
        timing.expire(expiredActions.map { "a:${it.actionId}:${it.ordinal}" }.toSet())
        // Actions older than 1.25 s leave without a receipt. timing is told first, under the same
        // key used in step().
        val expired = actions.removeAll { it.age > 1.25f }
        echoes.forEach { it.age += dt }
        echoes.removeAll { it.age > 0.7f }
        for (i in _events.indices) _events[i] = _events[i].copy(ageSec = _events[i].ageSec + dt)
        _events.removeAll { it.ageSec > 0.58f }
        touched.values.forEach { it.age += dt }
        val expiredPickups = touched.filterValues { it.age > 1.25f }.keys
        timing.expire(expiredPickups.map { "p:$it" }.toSet())
        // An expired claim is blocked until the kart leaves the pickup, so holding still on it
        // cannot make it flicker on and off.
        rejectedPickups += expiredPickups
        val pickupExpired = expiredPickups.isNotEmpty()
        touched.keys.removeAll(expiredPickups)
        // Any expiry makes the shadow stale. Clearing it makes the next step() copy the engine
        // kart again.
        if (expired || pickupExpired) {
            actions.removeAll { it.collectionId in expiredPickups }
            shadow = null
        }
        // Exponential decay with a 0.1 s time constant: after 0.1 s an offset is about 37% of its
        // size, and after 0.3 s about 5%.
        offsets.values.forEach { it.x *= kotlin.math.exp(-dt / 0.10f); it.y *= kotlin.math.exp(-dt / 0.10f) }
        collisionCooldown = (collisionCooldown - dt).coerceAtLeast(0f)
    }

    /**
     * Mutates this frame's event queue before render/audio/juice read it.
     * [live] must be true only while the authoritative match can accept moves.
     */
    fun step(tick: Long, input: PlayerInput, live: Boolean, collided: Boolean) {
        val local = engine.karts.firstOrNull { it.id == seat } ?: return
        // A press is either the input's explicit flag or a rising edge of the held action since
        // the last step.
        val pressed = input.actionPressed || (input.action && !down)
        down = input.action
        if (pressed) {
            // Shots from one press share this id. A tick is used when the input carries no
            // positive id.
            actionId = input.actionId.takeIf { it > 0L } ?: tick
            ordinal = 0
        }
        if (!live || !local.alive || sinceSnapshot > MAX_SILENCE_SEC) { clear(); return }
        val inventory = shadow ?: local.copy().also { shadow = it }
        // Only position, angle and altitude follow the engine kart. Held pickup, ammo and cooldown
        // stay predicted.
        inventory.position = local.position.copy(); inventory.angle = local.angle; inventory.altitude = local.altitude
        // One 60 Hz step per call.
        inventory.fireCooldown = (inventory.fireCooldown - 1f / 60f).coerceAtLeast(0f)
        if (!input.action) armed = false
        // An automatic weapon keeps firing each step while the button stays down after the press
        // that armed it.
        if (pressed && inventory.heldPickup?.isAutomatic == true) armed = true
        var fire = pressed || (armed && input.action && inventory.heldPickup?.isAutomatic == true)
        if (inventory.heldPickup == PickupKind.DepthCharge) {
            // A depth charge charges while held, up to 0.9 s, and fires on release. The fraction
            // passed below runs 0..1, so a 0.45 s hold gives 0.5.
            if (input.action) { charge = (charge + 1f / 60f).coerceAtMost(0.9f); fire = false }
            else fire = pressed || charge > 0f
        }
        // A full prediction queue means authority has not acknowledged enough
        // recent commands. Preserve the charge and try again after confirmation.
        if (fire && actions.size < 16) {
            // charge is reset only when a preview comes back, so a refused fire keeps the charge.
            engine.previewAction(inventory, charge / 0.9f)?.let { raw ->
                val preview = raw.copy(
                    projectiles = raw.projectiles.map { it.copy(id = nextId--) },
                    mines = raw.mines.map { it.copy(id = nextId--) },
                    pickups = raw.pickups.map { it.copy(id = nextId--) },
                    events = raw.events.map { it.copy(id = nextId--) },
                )
                // The action is tied to the latest pickup claim, so it is dropped if that claim
                // expires or is rejected. Ammo spent is never below zero.
                actions += Action(
                    tick, actionId, ++ordinal, preview,
                    touched.keys.lastOrNull(), inventory.heldPickup,
                    (inventory.heldAmmo - preview.after.heldAmmo).coerceAtLeast(0),
                )
                // The flag marks the first shot of a press.
                timing.begin("a:$actionId:$ordinal", ordinal == 1)
                shadow = preview.after
                preview.events.forEach(::emit)
                charge = 0f
            }
        }
        val current = shadow ?: inventory
        val contact = engine.previewPickup(current)
        // Only the pickup being touched now stays blocked. After the kart leaves it, that pickup
        // can be claimed again.
        rejectedPickups.retainAll(listOfNotNull(contact?.id))
        if (contact != null && contact.id !in touched && contact.id !in rejectedPickups) {
            touched[contact.id] = Collection(tick, contact.kind)
            timing.begin("p:${contact.id}")
            shadow = (shadow ?: inventory).copy().also { k ->
                k.heldPickup = contact.kind
                // Claim ammo: 18 for DeckGun, 1 for NetGun, 0 for the rest. reconcile() uses the
                // same table when it replays claims.
                k.heldAmmo = when (contact.kind) {
                    PickupKind.DeckGun -> 18
                    PickupKind.NetGun -> 1
                    else -> 0
                }
                k.fireCooldown = 0f
                k.rapidFireArmed = false
            }
            // A new pickup must be armed by a fresh press, not by a button still held.
            armed = false
            emit(GameFeedbackEvent(nextId--, FeedbackEventKind.PickupCollected, contact.position.copy(), kartId = seat, pickupKind = contact.kind))
        }
        // Impact feedback is limited to one event per 0.18 s.
        if (collided && collisionCooldown <= 0f) {
            collisionCooldown = 0.18f
            emit(GameFeedbackEvent(nextId--, FeedbackEventKind.KartImpact, local.position.copy(), kartId = seat, amount = 0.5f))
        }
    }

    private data class Echo(val event: GameFeedbackEvent, var age: Float = 0f)

    /**
     * Every local event is also kept as an echo so the server copy can be matched.
     */
    private fun emit(event: GameFeedbackEvent) { _events += event; echoes += Echo(event) }

    /**
     * A local accepted action is enough to show attribution; the server event
     * only needs to match the kart, kind, pickup kind and a nearby position.
     */
    fun confirms(
        event: GameFeedbackEvent,
        receipts: List<ActionConfirmation> = emptyList(),
        authoritativeReceipts: Boolean = false,
    ): Boolean {
        // An exact receipt needs the server to list this event for this seat, and a pending action
        // with the same id and ordinal that predicted this kind of event.
        val exactReceipt = receipts.any { receipt ->
            receipt.kartId == seat && event.id in receipt.eventIds &&
                actions.any { action ->
                    action.actionId == receipt.actionId &&
                        action.ordinal == receipt.ordinal &&
                        action.preview.events.any { it.kind == event.kind }
                }
        }
        // When receipts are authoritative, weapon events need an exact receipt. Only pickup and
        // impact events may still match by echo.
        if (authoritativeReceipts && !exactReceipt &&
            event.kind != FeedbackEventKind.PickupCollected && event.kind != FeedbackEventKind.KartImpact
        ) return false
        // Matches kart, kind, pickup kind, and positions under 300 units apart. The match is
        // removed, so each echo covers one server event.
        val index = echoes.indexOfFirst { echo ->
            echo.event.kartId == event.kartId && echo.event.kind == event.kind &&
                echo.event.pickupKind == event.pickupKind &&
                echo.event.position.minus(event.position).length() < 300f
        }
        if (index < 0) return exactReceipt
        echoes.removeAt(index); return true
    }

    fun reconcile(snapshot: ServerSnapshot) {
        sinceSnapshot = 0f
        // No kart for this seat in the snapshot leaves all prediction unchanged.
        val local = snapshot.karts.firstOrNull { it.id == seat } ?: return
        if (!local.alive || snapshot.matchOver || snapshot.phase == MatchPhase.Countdown) {
            clear(); return
        }
        var rejectedSpawn = false
        // Own projectiles not seen in the last snapshot. Legacy matching takes from this list so
        // two predictions cannot claim the same projectile.
        val newShots = snapshot.projectiles.filter { it.ownerId == seat && it.id !in knownProjectiles }.toMutableList()
        val rejectedCollections = mutableSetOf<Int>()
        touched.entries.removeAll { (id, claim) ->
            // Without combat receipts, an acknowledged input tick and a matching
            // held pickup count as acceptance.
            val receipt = snapshot.collections.firstOrNull { it.pickupId == id }
            // Acceptance is a collection receipt for this seat, or, without combat receipts, an
            // acknowledged tick plus the same held pickup kind.
            val acceptedHere =
                receipt?.kartId == seat || (
                    !snapshot.combatReceipts && snapshot.ackedInputTick >= claim.tick &&
                        local.heldPickup == claim.kind
                )
            if (snapshot.ackedInputTick >= claim.tick && claim.acknowledgedAt == null) {
                claim.acknowledgedAt = snapshot.tick
            }
            // A receipt naming another kart rejects at once. Otherwise the claim is rejected 18
            // ticks after its acknowledgement, e.g. acknowledged at 100 and rejected in the
            // snapshot of tick 118.
            val rejectedHere = (receipt != null && receipt.kartId != seat) || (!acceptedHere &&
                claim.acknowledgedAt?.let { snapshot.tick - it >= REJECTION_GRACE_TICKS } == true)
            if (rejectedHere) {
                rejectedCollections += id
                rejectedPickups += id
            }
            (acceptedHere || rejectedHere).also {
                if (it) timing.resolve("p:$id", acceptedHere)
            }
        }
        actions.removeAll { action ->
            val receipt = snapshot.actions.firstOrNull {
                it.kartId == seat && it.actionId == action.actionId && it.ordinal == action.ordinal
            }
            if (snapshot.ackedInputTick >= action.tick && action.acknowledgedAt == null) {
                action.acknowledgedAt = snapshot.tick
            }
            val legacyAck = !snapshot.combatReceipts && action.tick <= snapshot.ackedInputTick
            if (receipt != null || legacyAck) {
                action.preview.projectiles.forEachIndexed { index, predicted ->
                    val confirmed = if (receipt != null) {
                        // With a receipt, the i-th predicted projectile pairs with the receipt's
                        // i-th projectile id.
                        snapshot.projectiles.firstOrNull { it.ownerId == seat && it.id == receipt.projectileIds.getOrNull(index) }
                    } else newShots.firstOrNull { it.sourceKind == predicted.sourceKind }
                    confirmed?.let {
                        newShots.remove(it)
                        val offset = predicted.position.minus(Vector2(it.x, it.y))
                        // Offsets of 500 units or more are dropped, so the projectile is drawn
                        // where the server puts it.
                        if (offset.length() < 500f) offsets[it.id] = offset
                    }
                }
            }
            // An action fails with its rejected pickup claim, or 18 ticks after acknowledgement
            // with no receipt.
            val rejected = action.collectionId in rejectedCollections || (receipt == null &&
                !legacyAck &&
                action.acknowledgedAt?.let { snapshot.tick - it >= REJECTION_GRACE_TICKS } == true)
            rejectedSpawn = rejectedSpawn || rejected
            val resolved = receipt != null || legacyAck || rejected
            if (resolved) timing.resolve("a:${action.actionId}:${action.ordinal}", receipt != null || legacyAck)
            resolved
        }
        // The inventory is rebuilt when nothing is pending or something was rejected. Otherwise
        // the shadow from step() is kept.
        if (actions.isEmpty() && touched.isEmpty() || rejectedSpawn || rejectedCollections.isNotEmpty()) {
            // Rebase the inventory on the authoritative kart, then replay the
            // pending claims and actions in tick order.
            val rebased = local.toKart().also { it.fireCooldown = local.fireCooldown }
            val timeline = mutableListOf<Triple<Long, Int, (() -> Unit)>>()
            // Claims sort after actions on the same tick (1 after 0), so a shot at tick t spends
            // the old pickup before a claim from tick t replaces it.
            touched.values.forEach { claim -> timeline += Triple(claim.tick, 1) { rebased.heldPickup = claim.kind; rebased.heldAmmo = when (claim.kind) { PickupKind.DeckGun -> 18; PickupKind.NetGun -> 1; else -> 0 } } }
            actions.forEach { action ->
                timeline += Triple(action.tick, 0) {
                    // An action is replayed only if the rebased kart holds the kind it fired with.
                    if (rebased.heldPickup == action.kind) {
                        rebased.heldAmmo = (rebased.heldAmmo - action.ammoSpent).coerceAtLeast(0)
                        if (action.preview.after.heldPickup == null) rebased.heldPickup = null
                        // The cooldown left is the predicted cooldown minus the action's age, e.g.
                        // 0.5 − 0.2 = 0.3 s.
                        rebased.fireCooldown = maxOf(rebased.fireCooldown, (action.preview.after.fireCooldown - action.age).coerceAtLeast(0f))
                    }
                }
            }
            timeline.sortedWith(compareBy({ it.first }, { it.second })).forEach { it.third() }
            shadow = rebased
        }
        knownProjectiles = snapshot.projectiles.map { it.id }.toSet()
        // Offsets and blocks are kept only for entities still in the snapshot.
        offsets.keys.retainAll(knownProjectiles)
        rejectedPickups.retainAll(snapshot.pickups.map { it.id }.toSet())
        // A charge only survives while the shadow still holds a depth charge.
        if (shadow?.heldPickup != PickupKind.DepthCharge) charge = 0f
    }

    fun ownProjectile(net: NetProjectile, age: Float): Projectile {
        // Extrapolation is capped at 0.1 s. An age of 0.25 moves the projectile as 0.1 would, and
        // the decaying offset is then added.
        val dt = age.coerceIn(0f, 0.1f)
        val offset = offsets[net.id] ?: Vector2()
        return net.copy(
            x = net.x + net.vx * dt + offset.x,
            y = net.y + net.vy * dt + offset.y,
            altitude = (net.altitude + net.verticalVelocity * dt - 0.5f * net.gravity * dt * dt)
                .coerceAtLeast(0f),
        ).toProjectile()
    }
    /**
     * Projectiles that hit the ground or an obstacle in advance() are hidden but stay until their
     * action resolves.
     */
    fun projectiles(): List<Projectile> = actions.flatMap { it.preview.projectiles }.filter { it.alive }
    fun mines(): List<Mine> = actions.flatMap { it.preview.mines }
    fun pickups(): List<Pickup> = actions.flatMap { it.preview.pickups }
    /**
     * A claimed pickup is hidden locally until its claim resolves or expires.
     */
    fun hidePickup(id: Int): Boolean = id in touched

    /** Reports every pending action and pickup claim as presented. */
    fun markPresented() {
        timing.presented(
            (actions.map { "a:${it.actionId}:${it.ordinal}" } + touched.keys.map { "p:$it" }).toSet()
        )
    }

    /** Shows the predicted held pickup and ammo on top of the given kart. */
    fun presentationInventory(kart: Kart): Kart = shadow?.let {
        kart.copy(heldPickup = it.heldPickup, heldAmmo = it.heldAmmo)
    } ?: kart

    private fun clear() {
        // timing is told first, while the pending keys it tracks are still active.
        timing.expireAll()
        actions.clear(); echoes.clear(); _events.clear(); touched.clear(); offsets.clear(); rejectedPickups.clear(); knownProjectiles = emptySet(); shadow = null; armed = false; charge = 0f
    }

    private companion object {
        const val MAX_SILENCE_SEC = 1.25f
        /** Ticks after acknowledgement before an unconfirmed claim counts as rejected. */
        const val REJECTION_GRACE_TICKS = 18L
    }
}
