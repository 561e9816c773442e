/*
 * Holds the game's combat rules as stateless functions over karts, projectiles, mines and pickups.
 * fire and surgeBullet turn a held item into new projectiles, mines or decoys plus feedback cues,
 * and return them in an ActionPreview instead of adding them to the engine. stepProjectiles,
 * stepMines, stepCrates and collideKarts each advance or resolve one kind of world state in the
 * engine's lists. All harm funnels through damage, which emits a hit event and calls knockOut at
 * zero health. Per-kind numbers come from the private gun table.
 */
package io.rennetec.game

import io.rennetec.game.GameConstants.MUZZLE_ALTITUDE
import io.rennetec.game.GameConstants.PICKUP_ROTATING_BOUND_RADIUS
import io.rennetec.game.GameConstants.PICKUP_TOUCH_FORGIVENESS
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Weapons, projectiles, mines, decoys, crates, damage and hull-on-hull contact.
 * [CombatRules.fire] is shared by the step and by client previews; the rest works on a
 * [GameEngine]'s world.
 */
internal object CombatRules {
    /** Distance from the hull centre to where shots leave it. */
    private const val MUZZLE_OFFSET = 62f
    /**
     * Effect durations in seconds for the shield, the spikes, a Surge run and a net foul.
     */
    private const val IRONCLAD_SEC = 6f
    private const val CUTLASS_SEC = 6f
    private const val SURGE_SEC = 3.5f
    private const val NET_FOUL_SEC = 2f
    /**
     * Angle in radians between the three net shots. For example, at heading 0 they leave at -0.14,
     * 0 and 0.14.
     */
    private const val NET_SPREAD = 0.14f
    /** Broadside balls always fly at this fixed share of a depth charge's reach. */
    private const val BROADSIDE_CHARGE = 0.5f
    /**
     * A dropped mine ignores every hull for its first 0.6 s.
     */
    private const val MINE_ARM_SEC = 0.6f
    private const val MINE_TRIGGER_RADIUS = 26f
    private const val MINE_DAMAGE = 60
    private const val DECOY_DAMAGE = 45
    /**
     * Surge bullets look for targets within 900 units and turn at most 4 rad per second. For
     * example, at dt 0.05 that is 0.2 rad per step.
     */
    private const val HOMING_RANGE = 900f
    private const val HOMING_TURN_RATE = 4f
    /** Vertical reach of a hull for direct hits, measured from its muzzle height. */
    private const val HIT_HEIGHT = 60f

    /** Projectile, damage and cadence of one gun. */
    private class Gun(
        val speed: Float,
        val damage: Int,
        val knockback: Float,
        val lifetime: Float,
        val blast: Float,
        val cooldown: Float,
    )

    /**
     * A speed of zero marks an item that never flies straight. Lobbed kinds take their speed from
     * DepthChargeAim, and effect items use only the cooldown.
     */
    private fun gun(kind: PickupKind): Gun = when (kind) {
        /**
         * For example, a torpedo flies 1500 units per second for 1.6 s, so it reaches at most 2400
         * units before its 90-unit burst.
         */
        PickupKind.Torpedo -> Gun(1_500f, 45, 260f, 1.6f, 90f, 0.35f)
        PickupKind.DeckGun -> Gun(
            GameConstants.PROJECTILE_SPEED, GameConstants.PROJECTILE_DAMAGE, GameConstants.PROJECTILE_KNOCKBACK,
            GameConstants.PROJECTILE_LIFETIME_SEC, 0f, GameConstants.FIRE_COOLDOWN_SEC,
        )
        PickupKind.NetGun -> Gun(1_100f, 8, 80f, 0.9f, 0f, 0.35f)
        PickupKind.Maelstrom -> Gun(700f, 100, 420f, 2.6f, 230f, 0.5f)
        PickupKind.DepthCharge -> Gun(0f, 60, 300f, 4f, 170f, 0.4f)
        PickupKind.Broadside -> Gun(0f, 50, 260f, 4f, 140f, 0.4f)
        PickupKind.Surge -> Gun(1_250f, 7, 40f, 1.3f, 0f, 0.12f)
        /**
         * Items that launch nothing still set a 0.3 s cooldown after use.
         */
        PickupKind.Ironclad, PickupKind.Cutlass, PickupKind.SeaMine, PickupKind.DecoyBuoy -> Gun(0f, 0, 0f, 0f, 0f, 0.3f)
    }

    /** Launch speed of a straight shot, for bots leading their aim. */
    fun shotSpeed(kind: PickupKind): Float = gun(kind).speed.takeIf { it > 0f } ?: 1_200f

    /** Rounds a crate of [kind] carries: a magazine for the deck gun, one net, none otherwise. */
    fun ammoFor(kind: PickupKind): Int = when (kind) {
        PickupKind.DeckGun -> GameConstants.RAPID_FIRE_AMMO
        PickupKind.NetGun -> GameConstants.NET_GUN_AMMO
        else -> 0
    }

    /**
     * Uses what [kart] holds, changing [kart] in place (ammo, item, timers, cooldown).
     * Returns null when it holds nothing, is cooling down, or a decoy has no room behind it.
     */
    fun fire(kart: Kart, charge01: Float, nextId: () -> Int, nextEventId: () -> Int): GameEngine.ActionPreview? {
        // Every null return comes before anything on the kart is changed.
        val kind = kart.heldPickup ?: return null
        if (!kart.alive || kart.fireCooldown > 0f) return null
        val forward = Vector2.fromAngle(kart.angle)
        val projectiles = mutableListOf<Projectile>()
        val mines = mutableListOf<Mine>()
        val pickups = mutableListOf<Pickup>()
        val events = mutableListOf<GameFeedbackEvent>()
        // Cues default to the muzzle point ahead of the hull. Effects placed in the world pass
        // their own spot.
        fun cue(event: FeedbackEventKind, amount: Float, at: Vector2 = kart.position + forward.scaled(MUZZLE_OFFSET)) {
            events += GameFeedbackEvent(
                nextEventId(), event, at, kartId = kart.id, sourceKartId = kart.id,
                direction = forward.copy(), amount = amount, pickupKind = kind,
            )
        }
        val gun = gun(kind)
        when (kind) {
            PickupKind.Torpedo, PickupKind.DeckGun, PickupKind.Maelstrom -> {
                projectiles += shot(kart, kind, forward, nextId())
                cue(FeedbackEventKind.MuzzleFlash, if (kind == PickupKind.DeckGun) 0.5f else 1f)
            }
            PickupKind.NetGun -> {
                // The three nets are one use: three projectiles, but only one round of ammo.
                for (spread in listOf(-NET_SPREAD, 0f, NET_SPREAD)) {
                    projectiles += shot(kart, kind, Vector2.fromAngle(kart.angle + spread), nextId())
                }
                cue(FeedbackEventKind.MuzzleFlash, 1f)
            }
            PickupKind.DepthCharge, PickupKind.Broadside -> {
                // Arc, start height and gravity all come from DepthChargeAim, so this projectile
                // flies a ballistic path and bursts where it lands or meets a wall.
                val aim = DepthChargeAim.throwFrom(kart, if (kind == PickupKind.Broadside) BROADSIDE_CHARGE else charge01)
                projectiles += Projectile(
                    id = nextId(), ownerId = kart.id, position = aim.muzzle,
                    velocity = aim.direction.scaled(aim.speed), team = kart.team, lifetime = gun.lifetime,
                    damage = gun.damage, knockback = gun.knockback, blastRadius = gun.blast, sourceKind = kind,
                    altitude = aim.muzzleAltitude, verticalVelocity = aim.verticalVelocity, gravity = aim.gravity,
                    detonatesOnGround = true,
                )
                cue(FeedbackEventKind.MuzzleFlash, 1f, aim.muzzle.copy())
            }
            PickupKind.Ironclad -> {
                kart.shieldTimer = IRONCLAD_SEC
                cue(FeedbackEventKind.ShieldUp, 1f, kart.position.copy())
            }
            PickupKind.Cutlass -> {
                kart.spikyTimer = CUTLASS_SEC
                cue(FeedbackEventKind.ShieldUp, 1f, kart.position.copy())
            }
            PickupKind.Surge -> {
                // Surge fires one bullet now and starts its timer. The later bullets of the run
                // come from surgeBullet.
                kart.machineGunTimer = SURGE_SEC
                projectiles += shot(kart, kind, forward, nextId())
                cue(FeedbackEventKind.MuzzleFlash, 0.5f)
            }
            PickupKind.SeaMine -> {
                // Mines drop 80 units behind the hull centre and decoys 95. Only the decoy spot is
                // checked, and a blocked spot returns null before the item or cooldown is touched.
                val spot = kart.position - forward.scaled(80f)
                mines += Mine(nextId(), kart.id, kart.team, spot, armTimer = MINE_ARM_SEC)
                cue(FeedbackEventKind.MineDropped, 1f, spot.copy())
            }
            PickupKind.DecoyBuoy -> {
                val spot = kart.position - forward.scaled(95f)
                if (!crateSpotClear(spot)) return null
                pickups += Pickup(nextId(), PickupKind.DecoyBuoy, spot, ownerId = kart.id, team = kart.team)
                cue(FeedbackEventKind.MineDropped, 1f, spot.copy())
            }
        }
        // Only the deck gun and net gun spend ammo and keep the item until empty. Every other kind
        // is used up in one go. For example, a deck gun with 1 round fires, drops to 0, and the
        // slot clears.
        if (kind == PickupKind.DeckGun || kind == PickupKind.NetGun) kart.heldAmmo -= 1
        if (kart.heldAmmo <= 0 || (kind != PickupKind.DeckGun && kind != PickupKind.NetGun)) {
            kart.heldPickup = null
            kart.heldAmmo = 0
            kart.rapidFireArmed = false
        }
        // Cooldown and lob charge reset after every use that gets this far.
        kart.fireCooldown = gun.cooldown
        kart.lobChargeSec = 0f
        // The lists are new on each call; whoever calls fire decides whether they enter the world.
        return GameEngine.ActionPreview(projectiles, mines, pickups, events, kart)
    }

    /** One homing bullet of a running Surge. */
    fun surgeBullet(kart: Kart, nextId: () -> Int, nextEventId: () -> Int): GameEngine.ActionPreview {
        // No held-item, ammo or cooldown check happens here; it only aims along the hull and sets
        // the Surge cooldown.
        val forward = Vector2.fromAngle(kart.angle)
        val bullet = shot(kart, PickupKind.Surge, forward, nextId())
        kart.fireCooldown = gun(PickupKind.Surge).cooldown
        val flash = GameFeedbackEvent(
            nextEventId(), FeedbackEventKind.MuzzleFlash, bullet.position.copy(), kartId = kart.id,
            sourceKartId = kart.id, direction = forward, amount = 0.5f, pickupKind = PickupKind.Surge,
        )
        return GameEngine.ActionPreview(listOf(bullet), emptyList(), emptyList(), listOf(flash), kart)
    }

    /**
     * Spawns MUZZLE_OFFSET ahead along the given direction (the angled net shots differ from the
     * hull heading) at hull altitude plus muzzle height. Only torpedoes are flagged rocket, and
     * only Surge bullets are flagged homing.
     */
    private fun shot(kart: Kart, kind: PickupKind, direction: Vector2, id: Int): Projectile {
        val gun = gun(kind)
        return Projectile(
            id = id, ownerId = kart.id, position = kart.position + direction.scaled(MUZZLE_OFFSET),
            velocity = direction.scaled(gun.speed), team = kart.team, lifetime = gun.lifetime,
            damage = gun.damage, knockback = gun.knockback, rocket = kind == PickupKind.Torpedo,
            homing = kind == PickupKind.Surge, blastRadius = gun.blast, sourceKind = kind,
            altitude = kart.altitude + MUZZLE_ALTITUDE,
        )
    }

    /** Whether a crate or decoy of pickup size may sit at [spot]. */
    fun crateSpotClear(spot: Vector2): Boolean = ArenaLayout.active.let { arena ->
        arena.isCircleDrivable(spot, PICKUP_ROTATING_BOUND_RADIUS) &&
            !arena.isHazardAt(spot, PICKUP_ROTATING_BOUND_RADIUS) &&
            arena.solidObstacles.none { arena.circleIntersectsRect(spot, PICKUP_ROTATING_BOUND_RADIUS, it) }
    }

    /**
     * The hull must be below 60 units of altitude. The reach is the crate's bound radius plus the
     * forgiveness margin.
     */
    fun touches(kart: Kart, pickup: Pickup): Boolean =
        kart.altitude < 60f &&
            BoatHull.touchesCircle(kart.position, kart.angle, pickup.position, PICKUP_ROTATING_BOUND_RADIUS + PICKUP_TOUCH_FORGIVENESS)

    /**
     * Fraction along [from]→[to] where the path first meets the arena bounds or an obstacle
     * standing above [altitude]; null when the path is clear.
     */
    fun blockFraction(from: Vector2, to: Vector2, altitude: Float): Float? {
        var first: Float? = null
        // Leaving the arena counts as a block at fraction 1, the segment's end, not at the
        // crossing point. Any obstacle entered earlier replaces it.
        if (to.x < 0f || to.y < 0f || to.x > GameConstants.ARENA_WIDTH || to.y > GameConstants.ARENA_HEIGHT) first = 1f
        for (obstacle in ArenaLayout.solidObstacles) {
            // Obstacles no higher than the given altitude are flown over.
            if (obstacle.elevation <= altitude) continue
            val t = segmentEntry(from, to, obstacle) ?: continue
            if (first == null || t < first) first = t
        }
        return first
    }

    /** Slab test: entry fraction of the segment into the rectangle, or null if it misses. */
    private fun segmentEntry(a: Vector2, b: Vector2, o: Obstacle): Float? {
        // Clips the range [0, 1] against each axis slab. For example, x from 0 to 10 against a
        // rectangle spanning x 4 to 6 gives near 0.4 and far 0.6.
        var enter = 0f
        var exit = 1f
        val axes = listOf(Triple(a.x, b.x - a.x, o.x to o.x + o.width), Triple(a.y, b.y - a.y, o.y to o.y + o.height))
        for ((start, delta, range) in axes) {
            // A segment with no travel on an axis hits only if it already lies within that slab.
            if (abs(delta) < 1e-6f) {
                if (start < range.first || start > range.second) return null
                continue
            }
            var near = (range.first - start) / delta
            var far = (range.second - start) / delta
            // Travel in the negative direction swaps near and far.
            if (near > far) near = far.also { far = near }
            enter = max(enter, near)
            exit = min(exit, far)
            if (enter > exit) return null
        }
        // A segment that starts inside the rectangle returns 0.
        return enter
    }

    // region World rules

    /**
     * Takes [amount] health from [victim]: knockback, hit flash, one KartHit for the health
     * actually lost, and the knockout at zero. Weapons cannot hurt a protected or shielded hull.
     */
    fun damage(
        engine: GameEngine,
        victim: Kart,
        amount: Int,
        source: Int?,
        kind: PickupKind?,
        direction: Vector2,
        knockback: Float,
        environment: Boolean = false,
    ) {
        // Dead hulls and amounts of zero or less are ignored before any side effect.
        if (!victim.alive || amount <= 0) return
        // Environment damage passes through both shields and invulnerability.
        if (!environment && (victim.invulnerabilityTimer > 0f || victim.shieldTimer > 0f)) return
        // Loss is clamped to the remaining health. For example, a 60-point hit on 25 health
        // reports 25 lost.
        val lost = min(amount, victim.health)
        victim.health -= lost
        victim.velocity = victim.velocity + direction.normalized().scaled(knockback)
        victim.hitFlashTimer = 0.18f
        // Self-hits never overwrite lastAttackerId, and a self-knockout is credited to nobody.
        if (source != null && source != victim.id) victim.lastAttackerId = source
        engine.emit(FeedbackEventKind.KartHit, victim.position, victim.id, source, direction.normalized(), lost.toFloat(), kind)
        if (victim.health <= 0) engine.knockOut(victim, source?.takeIf { it != victim.id }, kind)
    }

    fun stepProjectiles(engine: GameEngine, dt: Float) {
        for (p in engine.projectiles) {
            if (!p.alive) continue
            // The previous pose is saved first, because the wall and hull tests sweep from it to
            // the new one.
            p.previousPosition = p.position.copy()
            p.previousAltitude = p.altitude
            if (p.homing) home(engine, p, dt)
            p.position = p.position + p.velocity.scaled(dt)
            if (p.gravity != 0f) {
                // Constant-gravity update: altitude uses the vertical velocity from the start of
                // the step, and the velocity is lowered only afterwards.
                p.altitude += p.verticalVelocity * dt - 0.5f * p.gravity * dt * dt
                p.verticalVelocity -= p.gravity * dt
            }
            p.lifetime -= dt
            // Walls are tested at the lower of the two altitudes, so a shell dropping past an
            // obstacle's height during the step is stopped.
            val wall = blockFraction(p.previousPosition, p.position, min(p.previousAltitude, p.altitude))
            // Lobbed projectiles never strike hulls directly; they only burst on the ground or
            // against a wall.
            val hit = if (p.detonatesOnGround) null else firstHit(engine, p)
            when {
                // A hull hit wins when it comes at or before the wall fraction along the segment.
                hit != null && (wall == null || hit.second <= wall) ->
                    strike(engine, p, hit.first, p.previousPosition.lerp(p.position, hit.second))
                wall != null -> {
                    val at = p.previousPosition.lerp(p.position, wall)
                    p.alive = false
                    if (p.detonatesOnGround) p.groundImpact = true
                    engine.emit(FeedbackEventKind.ProjectileImpact, at, null, p.ownerId, p.velocity, 1f, p.sourceKind)
                    if (p.blastRadius > 0f) blast(engine, p, at, null)
                }
                // Landing counts only when neither a hull nor a wall was met this step.
                p.detonatesOnGround && p.altitude <= 0f -> {
                    p.alive = false
                    p.groundImpact = true
                    p.altitude = 0f
                    engine.emit(FeedbackEventKind.LobSplash, p.position, null, p.ownerId, p.velocity, 1f, p.sourceKind)
                    blast(engine, p, p.position, null)
                }
                // Expiring shots burst only when they have a blast radius; plain shots simply
                // vanish.
                p.lifetime <= 0f -> {
                    p.alive = false
                    if (p.blastRadius > 0f) {
                        engine.emit(FeedbackEventKind.ProjectileImpact, p.position, null, p.ownerId, p.velocity, 1f, p.sourceKind)
                        blast(engine, p, p.position, null)
                    }
                }
            }
        }
        // Dead projectiles are removed after the loop, so the list is not changed while it is
        // being iterated.
        engine.projectiles.removeAll { !it.alive }
    }

    /** Surge bullets bend toward the nearest enemy ahead of them. */
    private fun home(engine: GameEngine, p: Projectile, dt: Float) {
        val heading = p.velocity.normalized()
        // Candidates must lie within HOMING_RANGE and within about 72 degrees of the current
        // heading (dot above 0.3). Protected hulls are ignored.
        val target = engine.karts
            .filter { it.alive && it.id != p.ownerId && it.invulnerabilityTimer <= 0f && it.shieldTimer <= 0f }
            .filter { (it.position - p.position).let { d -> d.length() < HOMING_RANGE && d.normalized().dot(heading) > 0.3f } }
            .minByOrNull { it.position.distanceTo(p.position) } ?: return
        val to = target.position - p.position
        val turn = wrapAngle(atan2(to.y, to.x) - atan2(p.velocity.y, p.velocity.x))
        val angle = atan2(p.velocity.y, p.velocity.x) + turn.coerceIn(-HOMING_TURN_RATE * dt, HOMING_TURN_RATE * dt)
        // Speed is kept; only the direction changes, by at most HOMING_TURN_RATE × dt.
        p.velocity = Vector2.fromAngle(angle).scaled(p.velocity.length())
    }

    /**
     * The earliest hull this step's flight touches, tested against each target as the
     * shooter saw it [Projectile.targetRewindTicks] ago when that pose is still recorded.
     */
    private fun firstHit(engine: GameEngine, p: Projectile): Pair<Kart, Float>? {
        val radius = when {
            p.sourceKind == PickupKind.Maelstrom -> 24f
            p.rocket -> GameConstants.ROCKET_COLLISION_RADIUS
            else -> GameConstants.PROJECTILE_RADIUS
        }
        var best: Pair<Kart, Float>? = null
        for (kart in engine.karts) {
            if (!kart.alive || kart.id == p.ownerId || kart.invulnerabilityTimer > 0f || kart.shieldTimer > 0f) continue
            // Falls back to the live kart when no rewind is asked for or no pose is recorded at
            // that tick. Damage still goes to the live kart.
            val pose = (if (p.targetRewindTicks > 0) engine.history.at(kart.id, engine.tick - p.targetRewindTicks) else null) ?: kart
            // The projectile must be within HIT_HEIGHT of the pose's muzzle height.
            if (abs(p.altitude - (pose.altitude + MUZZLE_ALTITUDE)) > HIT_HEIGHT) continue
            val t = BoatHull.segmentHit(p.previousPosition, p.position, pose.position, pose.angle, radius) ?: continue
            // The earliest fraction wins; on a tie, the kart earlier in the list keeps it.
            if (best == null || t < best.second) best = kart to t
        }
        return best
    }

    private fun strike(engine: GameEngine, p: Projectile, victim: Kart, at: Vector2) {
        p.alive = false
        p.position = at
        engine.emit(FeedbackEventKind.ProjectileImpact, at, victim.id, p.ownerId, p.velocity, 1f, p.sourceKind)
        // Blast weapons pass the direct victim to blast for full damage instead of damaging it
        // here, so it is not hit twice.
        if (p.blastRadius > 0f) {
            blast(engine, p, at, victim)
            return
        }
        damage(engine, victim, p.damage, p.ownerId, p.sourceKind, p.velocity, p.knockback)
        // The net fouls only when the hit left the victim alive and unprotected.
        if (p.sourceKind == PickupKind.NetGun && victim.alive && victim.shieldTimer <= 0f && victim.invulnerabilityTimer <= 0f) {
            victim.foulTimer = NET_FOUL_SEC
            engine.emit(FeedbackEventKind.NetFoul, victim.position, victim.id, p.ownerId, p.velocity, 1f, p.sourceKind)
        }
    }

    /** Full damage to the hull struck directly, falling off with distance for the rest. */
    private fun blast(engine: GameEngine, p: Projectile, at: Vector2, direct: Kart?) {
        for (kart in engine.karts) {
            if (!kart.alive || kart.id == p.ownerId) continue
            val distance = kart.position.distanceTo(at)
            // Share falls from 1 at the centre to 0.4 at the edge. For example, 85 units into a
            // 170-unit blast gives 1 - 0.6 × 0.5 = 0.7, so a 60-damage charge deals 42.
            val share = if (kart === direct) 1f else 1f - 0.6f * distance / p.blastRadius
            // The direct victim is always included, even if its centre lies outside the radius.
            if (kart !== direct && distance > p.blastRadius) continue
            // A kart exactly at the burst point is pushed along the projectile's velocity instead
            // of along a zero vector.
            val push = (kart.position - at).let { if (it.lengthSquared() > 0.01f) it else p.velocity }
            // Anyone in range takes at least 1 damage.
            damage(engine, kart, max(1, (p.damage * share).roundToInt()), p.ownerId, p.sourceKind, push, p.knockback * share)
        }
    }

    fun stepMines(engine: GameEngine, dt: Float) {
        for (mine in engine.mines) {
            if (!mine.alive) continue
            mine.ageSec += dt
            mine.armTimer = max(0f, mine.armTimer - dt)
            mine.lifetime -= dt
            // Expired mines vanish without exploding.
            if (mine.lifetime <= 0f) { mine.alive = false; continue }
            if (mine.armTimer > 0f) continue
            // Only the first touching low hull in list order triggers the mine, and only that hull
            // takes damage.
            val victim = engine.karts.firstOrNull {
                it.alive && it.id != mine.ownerId && it.altitude < 30f &&
                    BoatHull.touchesCircle(it.position, it.angle, mine.position, MINE_TRIGGER_RADIUS)
            } ?: continue
            mine.alive = false
            explode(engine, mine.position, mine.ownerId, PickupKind.SeaMine, MINE_DAMAGE, victim)
        }
        engine.mines.removeAll { !it.alive }
    }

    private fun explode(engine: GameEngine, at: Vector2, owner: Int, kind: PickupKind, amount: Int, victim: Kart) {
        engine.emit(FeedbackEventKind.MineExplosion, at, victim.id, owner, victim.position - at, 1f, kind)
        // Knockback points from the burst toward the victim with a fixed strength of 320.
        damage(engine, victim, amount, owner, kind, victim.position - at, 320f)
    }

    /** Crate collection, decoys going off, and crates coming back on free pads. */
    fun stepCrates(engine: GameEngine, dt: Float) {
        // Karts are the outer loop, so when two karts touch one crate in the same step, the
        // earlier kart in the list gets it.
        for (kart in engine.karts) {
            if (!kart.alive) continue
            for (pickup in engine.pickups) {
                if (!pickup.alive || pickup.ownerId == kart.id || !touches(kart, pickup)) continue
                pickup.alive = false
                val owner = pickup.ownerId
                // A pickup with an owner is a decoy. Touching it explodes on the toucher instead
                // of giving an item.
                if (owner != null) {
                    explode(engine, pickup.position, owner, PickupKind.DecoyBuoy, DECOY_DAMAGE, kart)
                    // A knocked-out kart stops collecting; a surviving one goes on to the
                    // remaining pickups.
                    if (!kart.alive) break
                    continue
                }
                // Collecting replaces whatever was held and resets ammo, charge and cooldown.
                kart.heldPickup = pickup.kind
                kart.heldAmmo = ammoFor(pickup.kind)
                kart.rapidFireArmed = false
                kart.lobChargeSec = 0f
                kart.fireCooldown = 0f
                engine.emit(FeedbackEventKind.PickupCollected, pickup.position, kart.id, null, Vector2(), 1f, pickup.kind)
                engine.confirmPickup(PickupConfirmation(pickup.id, kart.id))
            }
        }
        engine.pickups.removeAll { !it.alive }

        val timers = engine.crateTimers
        // Decoys do not count toward the crate total.
        val live = engine.pickups.count { it.ownerId == null }
        // Starts a 1.5 to 3 s timer for each crate short of pickupCount that is neither on the
        // field nor already waiting. A zero or negative shortfall starts none.
        repeat(ArenaLayout.active.pickupCount - live - timers.size) { timers += 1.5f + engine.random.nextFloat() * 1.5f }
        for (index in timers.indices) {
            timers[index] -= dt
            // A crate with no free pad waits a little and tries again.
            if (timers[index] <= 0f) timers[index] = if (engine.spawnCrate()) Float.NaN else 0.25f
        }
        // NaN marks a timer whose crate has spawned. These are removed after the loop so indices
        // stay valid while it runs.
        timers.removeAll { it.isNaN() }
    }

    /**
     * Separates touching hulls with an impulse. Ironclad rams and Cutlass spikes knock out
     * what they touch, and a hard hit on a frozen hull shatters it.
     */
    fun collideKarts(engine: GameEngine, impactCooldown: MutableMap<Int, Float>) {
        val karts = engine.karts
        // Each unordered pair is visited once.
        for (i in karts.indices) for (j in i + 1 until karts.size) {
            val a = karts[i]; val b = karts[j]
            // Hulls more than 40 units apart in altitude pass without contact.
            if (!a.alive || !b.alive || abs(a.altitude - b.altitude) > 40f) continue
            val contact = BoatHull.contact(a.position, a.angle, b.position, b.angle) ?: continue
            val normal = contact.normal
            // Each hull moves back half the overlap plus a tiny extra, so the pair ends just
            // apart.
            a.position = a.position - normal.scaled(contact.penetration * 0.5f + 0.001f)
            b.position = b.position + normal.scaled(contact.penetration * 0.5f + 0.001f)
            // The normal points from a toward b, so closing is positive while the hulls approach
            // each other.
            val closing = -(b.velocity - a.velocity).dot(normal)
            if (closing > 0f) {
                // Both hulls take the same impulse, as for equal masses: half of (1 + restitution)
                // × closing speed.
                val impulse = (1f + GameConstants.KART_COLLISION_RESTITUTION) * closing * 0.5f
                a.velocity = a.velocity - normal.scaled(impulse)
                b.velocity = b.velocity + normal.scaled(impulse)
            }
            // Impact strength saturates at a closing speed of 450. For example, 225 gives 0.5.
            val amount = (closing / 450f).coerceIn(0f, 1f)
            a.impactAmount = max(a.impactAmount, amount)
            b.impactAmount = max(b.impactAmount, amount)
            // Above 90 closing speed each side emits a KartImpact, at most once per 0.25 s per
            // kart as tracked in the caller's impactCooldown map.
            if (closing > 90f) {
                for ((me, other) in listOf(a to b, b to a)) {
                    if ((impactCooldown[me.id] ?: 0f) > 0f) continue
                    impactCooldown[me.id] = 0.25f
                    engine.emit(FeedbackEventKind.KartImpact, me.position, me.id, other.id, normal, amount, null)
                }
            }
            // Both orderings are checked. A shield takes priority over spikes, and an unfouled
            // hull hitting a fouled one at more than 60 also bashes it. A protected victim is
            // spared, so two shielded hulls only bounce.
            for ((me, other) in listOf(a to b, b to a)) {
                when {
                    me.shieldTimer > 0f -> bash(engine, me, other, PickupKind.Ironclad, normal)
                    me.spikyTimer > 0f -> bash(engine, me, other, PickupKind.Cutlass, normal)
                    other.foulTimer > 0f && me.foulTimer <= 0f && closing > 60f -> bash(engine, me, other, PickupKind.NetGun, normal)
                }
            }
        }
    }

    private fun bash(engine: GameEngine, attacker: Kart, victim: Kart, kind: PickupKind, normal: Vector2) {
        if (!attacker.alive || !victim.alive || victim.invulnerabilityTimer > 0f || victim.shieldTimer > 0f) return
        engine.emit(FeedbackEventKind.Bash, victim.position, victim.id, attacker.id, normal, 1f, kind)
        // Damage equals the victim's full health, so any bash that gets past the guards knocks
        // out. In the second ordering, a knocked-out attacker is skipped by the alive check.
        damage(engine, victim, victim.health, attacker.id, kind, victim.position - attacker.position, 300f)
    }

    // endregion
}
