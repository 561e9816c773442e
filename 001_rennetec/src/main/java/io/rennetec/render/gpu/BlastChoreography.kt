package io.rennetec.render.gpu

import kotlin.math.*

/**
 * The blast animation as a pure function: `(BlastKind, age, seed, detail, sink)`.
 * Every visible part is handed to the sink, and one [seed] reproduces a
 * blast exactly.
 *
 * Ages are in seconds. [detail] in 0..1 thins the effect on weaker frames.
 */
object BlastChoreography {
    fun layout(
        kind: BlastKind,
        age: Float,
        seed: Int,
        detail: Float,
        sink: BlastSink,
    ) {
        // Rejects NaN, infinite and negative ages and anything at or past the kind's duration, so
        // every part below may assume 0 <= age < durationSec.
        if (!age.isFinite() || age < 0f || age >= kind.durationSec) return
        val k = kind.size
        val nuke = kind == BlastKind.Nuke
        // Everything but the rocket burns a little longer.
        val burn = if (kind == BlastKind.Rocket) 1f else 1.25f
        // Detail outside 0..1 is clamped; at 0.5 and above the rich path adds secondary pops, a
        // third fire lobe, splashes and more wreck flames.
        val q = detail.coerceIn(0f, 1f)
        val rich = q >= 0.5f

        flash(age, k, flashSec = if (nuke) 0.2f else 0.13f, sink = sink)
        fireball(age, k, burn, seed, q, sink)
        if (rich) secondaryPops(age, k, seed, sink)
        // Counts scale with detail but never drop below three, e.g. a nuke at q = 0.3 gives max(3,
        // round(3.6)) = 4 sparks.
        sparkShower(age, k, seed, count(if (nuke) 12 else 8, q, floor = 3), sink)
        shockRing(age, k, shockSec = if (nuke) 0.75f else 0.55f, sink = sink)
        waterColumn(age, k, burn, seed, sink)
        debris(age, k, seed, count(if (nuke) 8 else 6, q, floor = 3), rich, sink)
        smoke(age, k, burn, seed, count(if (nuke) 9 else 7, q, floor = 3), sink)
        // Wreck flames and plume use the kind's duration so they fade out before the blast ends;
        // NukeHull ends earlier than Nuke.
        wreckFlames(age, k, kind.durationSec, seed, if (rich) 2 else 1, sink)
        wreckPlume(age, k, kind.durationSec, seed, if (q < 0.5f) 2 else 3, sink)
        // NukeHull is not the nuke here: it gets none of the water ring, base surge or mushroom.
        if (nuke) {
            waterRing(age, sink)
            baseSurge(age, seed, count(6, q, floor = 3), sink)
            mushroom(age, seed, q, sink)
        }
    }

    // The opening glow: a short burst that grows as it fades.
    private fun flash(t: Float, k: Float, flashSec: Float, sink: BlastSink) {
        if (t >= flashSec) return
        val u = t / flashSec
        val size = k * (50f + 60f * u)
        emit(sink, BlastPart.Flash, 0f, 20f * k, 0f, size, size, size, 0f, 0.8f * (1f - u) * (1f - u))
    }

    // The fireball: a short-lived hot core, churning fire with lobes
    // scattered around it, and a longer ember glow rising above.
    private fun fireball(t: Float, k: Float, burn: Float, seed: Int, q: Float, sink: BlastSink) {
        val coreSec = 0.38f * burn
        if (t < coreSec) {
            val u = t / coreSec
            // Growth runs on its own shorter clock, so the core reaches full size at 0.22 s times
            // burn while it fades over 0.38 s times burn.
            val grow = easeOutCubic(t / (0.22f * burn))
            val size = k * (14f + 40f * grow)
            emit(sink, BlastPart.Core, 0f, k * (18f + 12f * u), 0f, size, size * 0.92f, size, 0f, 0.9f * (1f - u).pow(1.5f))
        }
        val fireSec = 0.9f * burn
        if (t < fireSec) {
            val u = t / fireSec
            val grow = easeOutCubic(t / (0.45f * burn))
            val churn = 1f + 0.05f * sin(t * 31f + hash01(seed, 13) * TWO_PI)
            val size = k * (24f + 70f * grow) * churn
            val y = k * (18f + 36f * t)
            val fade = 0.95f * (1f - u).pow(1.3f)
            emit(sink, BlastPart.Fire, 0f, y, 0f, size, size * 0.88f, size, hash01(seed, 7) * TWO_PI + t * 0.6f, fade)
            // The lobes scatter out from the core and fade on their own clock.
            val lobes = if (q < 0.5f) 2 else 3
            // Lobes finish fading at 90% of the fire's life; the min keeps the base at or above
            // zero so pow never sees a negative value.
            val lobeFade = (1f - min(t / (fireSec * 0.9f), 1f)).pow(1.3f)
            repeat(lobes) { lobe ->
                val a = hash01(seed, 11 + lobe) * TWO_PI + TWO_PI * lobe / lobes
                val reach = k * (10f + 24f * grow) * (1f + 0.08f * sin(t * 19f + lobe * 2.1f))
                val s = size * (0.5f + 0.15f * hash01(seed, 17 + lobe))
                emit(sink, BlastPart.Fire, cos(a) * reach, y + k * (-4f + 10f * hash01(seed, 23 + lobe)), sin(a) * reach, s, s * 0.9f, s, a, 0.9f * lobeFade)
            }
        }
        val emberDelay = 0.08f
        val emberSec = 1.27f * burn
        if (t >= emberDelay && t < emberDelay + emberSec) {
            val u = (t - emberDelay) / emberSec
            // Fades in over the first 20% of the ember life, then falls to zero over the remaining
            // 80%.
            val fade = if (u < 0.2f) u / 0.2f else (1f - (u - 0.2f) / 0.8f).pow(1.5f)
            val size = k * (50f + 56f * easeOutCubic(u))
            emit(sink, BlastPart.Ember, 0f, k * (26f + 50f * u), 0f, size, size * 0.85f, size, hash01(seed, 9) * TWO_PI, 0.65f * fade)
        }
    }

    // Two delayed fire puffs popping off beside the fireball and rising.
    private fun secondaryPops(t: Float, k: Float, seed: Int, sink: BlastSink) {
        repeat(2) { pop ->
            val birth = 0.22f + pop * 0.2f + hash01(seed, 91 + pop) * 0.06f
            val life = 0.36f
            val age = t - birth
            // Each pop is born at its own time, about 0.22 s and 0.42 s plus up to 0.06 s of
            // jitter, and is drawn only for its 0.36 s life.
            if (age < 0f || age >= life) return@repeat
            val u = age / life
            val a = hash01(seed, 93 + pop) * TWO_PI
            val reach = k * (20f + 12f * hash01(seed, 95 + pop))
            val y = k * (14f + 10f * pop) + 30f * age
            val size = k * (16f + 30f * easeOutCubic(age / 0.2f))
            emit(sink, BlastPart.Fire, cos(a) * reach, y, sin(a) * reach, size, size * 0.9f, size, a, 0.9f * (1f - u).pow(1.4f))
        }
    }

    // Sparks thrown on a ballistic arc: the outward travel slows while
    // gravity drags them down, and they shrink and fade over their life.
    private fun sparkShower(t: Float, k: Float, seed: Int, count: Int, sink: BlastSink) {
        val s = sqrt(k)
        repeat(count) { i ->
            val life = 0.35f + 0.2f * hash01(seed, 101 + i)
            if (t >= life) return@repeat
            val a = hash01(seed, 103 + i) * TWO_PI
            val elev = 0.35f + 0.8f * hash01(seed, 105 + i)
            val speed = s * (380f + 240f * hash01(seed, 107 + i))
            // The factor (1 - 0.6t) stays positive over a spark's life, which is at most 0.55 s,
            // so the outward travel only slows and never reverses.
            val dist = speed * t * (1f - 0.6f * t)
            val x = cos(a) * cos(elev) * dist
            val z = sin(a) * cos(elev) * dist
            // Spark sinking uses a fixed 450, not scaled by size, so large blasts arc flatter
            // relative to their speed.
            val y = 22f * k + sin(elev) * dist - 450f * t * t
            val size = 6f * s * (1f - 0.5f * t / life)
            emit(sink, BlastPart.Spark, x, y, z, size, size, size, a + t * 9f, 1f - t / life)
        }
    }

    // Flickering flames on the wreck, faded in after the blast and out
    // before its end.
    private fun wreckFlames(t: Float, k: Float, durSec: Float, seed: Int, count: Int, sink: BlastSink) {
        val on = 0.35f
        val off = durSec - 0.6f
        if (t < on || t >= off) return
        // Ramps up over 0.25 s after onset and down over the last 0.5 s before cutoff; both
        // factors cap at 1.
        val env = min(1f, (t - on) / 0.25f) * min(1f, (off - t) / 0.5f)
        repeat(count) { i ->
            val ph = hash01(seed, 111 + i) * TWO_PI
            val flick = 0.75f + 0.25f * sin(t * (17f + 6f * i) + ph)
            val size = k * (12f + 8f * flick)
            // Flames are centred on the wreck, e.g. with count 2 they sit at x = -5k and +5k.
            val x = 10f * k * (i - 0.5f * (count - 1))
            emit(sink, BlastPart.Fire, x, 8f * k + 4f * flick, x * 0.4f, size * 0.8f, size, size * 0.8f, ph, 0.75f * env * flick)
        }
    }

    // The flat shock ring racing out over the water.
    private fun shockRing(t: Float, k: Float, shockSec: Float, sink: BlastSink) {
        if (t >= shockSec) return
        val u = t / shockSec
        val diameter = k * (40f + 330f * easeOutQuad(u))
        emit(sink, BlastPart.Shock, 0f, 4f, 0f, diameter, 40f * k, diameter, 0f, 0.75f * (1f - u) * (1f - u))
    }

    private fun waterColumn(t: Float, k: Float, burn: Float, seed: Int, sink: BlastSink) {
        val sec = burn
        if (t >= sec) return
        val u = t / sec
        val width = k * (34f + 50f * easeOutCubic(u))
        val tall = k * (40f + 100f * sin(HALF_PI * min(1f, u * 1.1f)))
        emit(sink, BlastPart.Spray, 0f, 0f, 0f, width, tall, width, hash01(seed, 3) * TWO_PI, 0.8f * (1f - u).pow(1.2f))
    }

    private fun waterRing(t: Float, sink: BlastSink) {
        val sec = 1.2f
        if (t >= sec) return
        val u = t / sec
        val diameter = 30f + 520f * easeOutCubic(u)
        emit(sink, BlastPart.WaterRing, 0f, 2f, 0f, diameter, 60f, diameter, 0f, 0.6f * (1f - u).pow(1.5f))
    }

    // Ballistic chunks spread evenly around the blast, tumbling and each
    // carrying a glowing spark; with splashes on, a chunk that lands in
    // time leaves a short, fading spray where it hits the water.
    private fun debris(t: Float, k: Float, seed: Int, count: Int, splashes: Boolean, sink: BlastSink) {
        val s = sqrt(k)
        val g = 980f
        repeat(count) { i ->
            val a = hash01(seed, 31 + i) * TWO_PI * 0.15f + TWO_PI * i / count
            val speed = s * (90f + 110f * hash01(seed, 37 + i))
            val vy = s * (230f + 150f * hash01(seed, 41 + i))
            val y0 = 24f * k
            // Landing time is the positive root of y0 + vy t - g t²/2 = -6, with g/2 = 490
            // matching the y formula below.
            val land = (vy + sqrt(vy * vy + 2f * g * (y0 + 6f))) / g
            val cap = min(land, 1.4f)
            // Chunks are dropped after 1.4 s even when still airborne; only a chunk that actually
            // lands by then may splash.
            if (t >= cap) {
                val landT = t - land
                if (splashes && land <= 1.4f && landT >= 0f && landT < 0.35f) {
                    // Splashes land where the chunk stopped, reusing the flight distance formula
                    // at the landing time.
                    val dist = speed * land * (1f - 0.25f * land)
                    val size = s * (10f + 16f * easeOutCubic(landT / 0.35f))
                    emit(sink, BlastPart.Spray, cos(a) * dist, 0f, sin(a) * dist, size, size * 1.3f, size, a, 0.7f * (1f - landT / 0.35f))
                }
            } else {
                val dist = speed * t * (1f - 0.25f * t)
                val x = cos(a) * dist
                val z = sin(a) * dist
                val y = y0 + vy * t - 490f * t * t
                val scale = (3.5f + 3.5f * hash01(seed, 43 + i)) * s
                val tumble = (if (i % 2 == 0) 1f else -1f) * t * (6f + 6f * hash01(seed, 47 + i)) + a
                emit(sink, BlastPart.Debris, x, y, z, scale * 1.5f, scale * 0.7f, scale, tumble, 1f)
                // Dividing by cap makes the attached spark reach zero exactly when the chunk lands
                // or times out.
                val spark = 9f * s * (1f - 0.5f * t / cap)
                emit(sink, BlastPart.Spark, x, y, z, spark, spark, spark, tumble, 0.95f * (1f - t / cap))
            }
        }
    }

    // The smoke column: slow, tall, billowing — every puff on its own
    // birth and life, drifting with the wind.
    private fun smoke(t: Float, k: Float, burn: Float, seed: Int, count: Int, sink: BlastSink) {
        val s = sqrt(k)
        val wind = hash01(seed, 5) * TWO_PI
        repeat(count) { i ->
            val birth = 0.06f + 0.045f * i + hash01(seed, 51 + i) * 0.04f
            val life = (2f + 0.5f * hash01(seed, 53 + i)) * burn
            val age = t - birth
            if (age < 0f || age >= life) return@repeat
            val u = age / life
            // The golden angle spreads puffs around the column without lining them up for any
            // count.
            val a = hash01(seed, 55) * TWO_PI + i * GOLDEN_ANGLE
            val reach = s * (8f + 18f * hash01(seed, 57 + i) + 30f * (1f - exp(-2f * age)))
            val trail = 18f * s * age
            val x = cos(a) * reach + cos(wind) * trail
            val z = sin(a) * reach + sin(wind) * trail
            val y = k * 22f + s * (88f + 60f * hash01(seed, 59 + i)) * (1f - exp(-1.35f * age))
            val scale = s * (18f + (44f + 20f * hash01(seed, 61 + i)) * easeOutQuad(age / 1.1f))
            // Each puff fades in over 0.14 s, then decays over its life; its peak opacity varies a
            // little per puff.
            val fade = (0.66f - 0.1f * hash01(seed, 63 + i)) * min(1f, age / 0.14f) * (1f - u).pow(1.35f)
            val roll = a + age * (if (i % 2 == 0) 0.4f else -0.4f)
            // Alternating parts mixes two smoke looks into one column.
            val part = if (i % 2 == 0) BlastPart.Smoke else BlastPart.Plume
            emit(sink, part, x, y, z, scale, scale * 0.92f, scale, roll, fade)
        }
    }

    // Plume puffs spawned at a fixed cadence from the wreck, each rising
    // and drifting with the wind over its own life.
    private fun wreckPlume(t: Float, k: Float, durSec: Float, seed: Int, concurrent: Int, sink: BlastSink) {
        val on = 0.7f
        val life = 1.1f
        // With concurrent puffs each living 1.1 s, spawning every life/concurrent seconds keeps
        // about that many on screen at once.
        val period = life / concurrent
        // The last spawn is placed so its life ends by the blast's end; a blast shorter than on +
        // life shows no plume.
        val off = durSec - life
        if (t < on || off < on) return
        val wind = hash01(seed, 5) * TWO_PI
        val spawns = ((off - on) / period).toInt()
        // Spawns before the current time that have already died, and ones not yet born, are
        // skipped by the age check.
        for (i in 0..spawns) {
            val age = t - (on + i * period)
            if (age < 0f || age >= life) continue
            val u = age / life
            val trail = 25f * age
            val size = k * (16f + 36f * u)
            val fade = 0.5f * min(1f, age / 0.15f) * (1f - u).pow(1.2f)
            emit(sink, BlastPart.Plume, cos(wind) * trail, 12f * k + 150f * k * u.pow(0.8f), sin(wind) * trail, size, size * 0.9f, size, i * 1.3f + age * 0.5f, fade)
        }
    }

    // The base surge (nuke only): a ring of low plumes rolling outward.
    private fun baseSurge(t: Float, seed: Int, count: Int, sink: BlastSink) {
        val delay = 0.1f
        val life = 2.7f
        val age = t - delay
        if (age < 0f || age >= life) return
        val reach = 40f + 230f * (1f - exp(-1.4f * age))
        val size = 50f + 40f * easeOutCubic(age / 1.5f)
        val fade = 0.65f * min(1f, age / 0.2f) * (1f - age / life).pow(1.2f)
        repeat(count) { i ->
            val a = hash01(seed, 71) * TWO_PI + TWO_PI * i / count
            emit(sink, BlastPart.Plume, cos(a) * reach, 14f + 10f * hash01(seed, 73 + i), sin(a) * reach, size, size * 0.6f, size, a, fade)
        }
    }

    // The mushroom (nuke only): a stem rising, then the cap at the top —
    // fire on entry, embers, and smoke rolling through it once it has risen.
    private fun mushroom(t: Float, seed: Int, q: Float, sink: BlastSink) {
        val riseSec = 1.5f
        val tall = 140f * (1f - exp(-1.7f * t))
        val capRise = easeOutCubic(t / riseSec)
        // After 2.7 s the stem and cap smoke fade over 1.2 s, reaching zero at 3.9 s, the Nuke's
        // duration.
        val winFade = if (t < 2.7f) 1f else (1f - (t - 2.7f) / 1.2f).coerceIn(0f, 1f)
        val stems = if (q < 0.5f) 2 else 4
        val stemFade = min(1f, t / 0.25f)
        repeat(stems) { i ->
            val frac = (i + 0.5f) / stems
            val size = 26f + 16f * frac + 10f * capRise
            emit(sink, BlastPart.Stem, sin(t * 1.3f + i) * 4f, tall * frac, cos(t * 1.1f + i) * 4f, size, size * 1.25f, size, i * 0.9f + t * 0.3f, 0.8f * stemFade * winFade)
        }
        // The cap sits 20 units above the stem's top, which rises towards 140 but never reaches
        // it.
        val capAt = tall + 20f
        val capScale = 50f + 100f * easeOutCubic(t / 1.3f)
        if (t < riseSec) {
            emit(sink, BlastPart.CapFire, 0f, capAt, 0f, capScale, capScale * 0.55f, capScale, t * 0.4f, 0.9f * (1f - t / riseSec).pow(1.4f))
        }
        val rollEmberDelay = 0.3f
        val rollEmberSec = 1.9f
        if (t >= rollEmberDelay && t < rollEmberDelay + rollEmberSec) {
            val u = (t - rollEmberDelay) / rollEmberSec
            val fade = if (u < 0.25f) u / 0.25f else 1f - (u - 0.25f) / 0.75f
            emit(sink, BlastPart.Ember, 0f, capAt, 0f, capScale * 0.7f, capScale * 0.4f, capScale * 0.7f, t * 0.3f, 0.5f * fade)
        }
        // The smoke cap: a central pancake that fades out at the end, and
        // puffs rolling around its rim.
        val smoke = ((t - 0.15f) / 0.5f).coerceIn(0f, 1f) * 0.78f * winFade
        if (smoke > 0f) {
            emit(sink, BlastPart.CapSmoke, 0f, capAt, 0f, capScale * 1.1f, capScale * 0.62f, capScale * 1.1f, -t * 0.25f, smoke)
            val corners = if (q < 0.5f) 3 else 6
            repeat(corners) { c ->
                val a = hash01(seed, 81) * TWO_PI + TWO_PI * c / corners + t * 0.35f
                val reach = capScale * 0.5f
                emit(sink, BlastPart.CapSmoke, cos(a) * reach, capAt - capScale * 0.12f + sin(t * 2f + c) * 4f, sin(a) * reach, capScale * 0.32f, capScale * 0.32f * 0.8f, capScale * 0.32f, a, smoke * 0.9f)
            }
        }
    }

    // Drops faint parts; opacity handed to the sink never exceeds 1.
    private fun emit(
        sink: BlastSink,
        part: BlastPart,
        x: Float,
        y: Float,
        z: Float,
        scaleX: Float,
        scaleY: Float,
        scaleZ: Float,
        spin: Float,
        opacity: Float,
    ) {
        // Written as a negated comparison so a NaN opacity is dropped too.
        if (!(opacity > 0.01f)) return
        // Never hand the sink a non-finite or flat part.
        if (!x.isFinite() || !y.isFinite() || !z.isFinite() || !spin.isFinite()) return
        if (scaleX <= 0f || scaleY <= 0f || scaleZ <= 0f) return
        // Checks finiteness separately from sign because a NaN scale passes the <= 0 check.
        if (!scaleX.isFinite() || !scaleY.isFinite() || !scaleZ.isFinite()) return
        sink.part(part, x, y, z, scaleX, scaleY, scaleZ, spin, min(opacity, 1f))
    }

    // A quality tier thins the effect, never removes it: at least [floor]
    // parts survive, and never more than [full].
    private fun count(full: Int, q: Float, floor: Int): Int =
        max(floor, (full * q).roundToInt()).coerceAtMost(full)

    private fun easeOutCubic(x: Float): Float {
        val c = x.coerceIn(0f, 1f)
        return 1f - (1f - c) * (1f - c) * (1f - c)
    }

    private fun easeOutQuad(x: Float): Float {
        val c = x.coerceIn(0f, 1f)
        return 1f - (1f - c) * (1f - c)
    }

    // xorshift-multiply integer hash of seed and salt, mapped to [0, 1).
    fun hash01(seed: Int, salt: Int): Float {
        // Seed and salt are mixed before the shifts so that nearby seeds or salts give unrelated
        // values; multiplication wraps on overflow.
        var h = seed * -0x61c88647 + salt * 0x27d4eb2d
        h = h xor (h ushr 15)
        h *= 0x2c1b3c6d
        h = h xor (h ushr 12)
        h *= 0x297a2d39
        h = h xor (h ushr 15)
        // The top 24 bits divided by 2^24 fit a Float exactly, so the result is always below 1.
        return (h ushr 8) / 16_777_216f
    }

    private const val TWO_PI = 6.2831855f
    private const val HALF_PI = 1.5707964f
    private const val GOLDEN_ANGLE = 2.3999631f
}
