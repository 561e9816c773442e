/*
 * Synthesizes every game sound in memory: the sound effects, a music loop, and engine and skid
 * loops. Each is rendered as 44.1 kHz float samples, scaled to 16-bit PCM by toPcm, and passed to
 * Wav.encode. renderEffect maps a SoundId to a generator. That generator is either one of the
 * shared builders (tone, weaponBurst, blast) or a dedicated function. Each builder drives osc with
 * phase accumulators and gets its noise from an inline LCG with a fixed seed, so every render
 * gives the same samples. The results sit in lazy properties, so each accessor renders its sounds
 * on first call and returns the cached bytes afterwards.
 */
package io.rennetec.audio

import kotlin.math.*

/**
 * Procedural sound design: every game sound is synthesized as PCM, no asset
 * files. Each cache renders lazily on first use.
 */
object AudioSynth {

    // Sample rate in samples per second. Buffer lengths (seconds × RATE), time t = n / RATE and
    // every phase step freq / RATE depend on it.
    private const val RATE = 44100f
    const val ENGINE_VOLUME = 0.184f

    // Renders every SoundId entry, not just the combat ones, the first time effects() is called.
    private val effectCache: Map<SoundId, ByteArray> by lazy { renderEffects() }
    // Renders its eleven ids separately from effectCache. If both accessors are used, those sounds
    // are synthesized twice, and the fixed seeds make the two copies identical.
    private val combatCache: Map<SoundId, ByteArray> by lazy {
        // The combat subset of the effects, rendered separately.
        listOf(
            SoundId.Fire,
            SoundId.Hit,
            SoundId.TorpedoLaunch,
            SoundId.HeavyLaunch,
            SoundId.NetLaunch,
            SoundId.MineDrop,
            SoundId.Ability,
            SoundId.Explosion,
            SoundId.Pickup,
            SoundId.RocketBlast,
            SoundId.NukeBlast
        ).associateWith { Wav.encode(renderEffect(it)) }
    }
    private val musicCache: ByteArray by lazy { Wav.encode(renderMusic()) }
    private val engineLoopCache: ByteArray by lazy { Wav.encode(renderEngineLoop()) }
    private val skidLoopCache: ByteArray by lazy { Wav.encode(renderSkidLoop()) }

    // Kotlin's default lazy is synchronized, so the first caller pays the render cost on its own
    // thread, and concurrent first calls still render only once.
    fun effects(): Map<SoundId, ByteArray> = effectCache
    fun combatEffects(): Map<SoundId, ByteArray> = combatCache
    fun musicLoop(): ByteArray = musicCache
    fun engineLoop(): ByteArray = engineLoopCache
    fun skidLoop(): ByteArray = skidLoopCache

    private fun renderEffects(): Map<SoundId, ByteArray> = SoundId.entries.associateWith { Wav.encode(renderEffect(it)) }

    // The when has no else branch, so a new SoundId entry will not compile until it gets a branch
    // here.
    private fun renderEffect(id: SoundId): ShortArray = when (id) {
        SoundId.Fire -> fire()
        SoundId.Hit -> hit()
        // Arguments set the length, the start and end pitch of the sweep, the share of noise, and
        // the exponential decay rate per second.
        SoundId.TorpedoLaunch -> weaponBurst(
            seconds = 0.28f, fromHz = 260f, toHz = 75f, noiseMix = 0.7f, decay = 10f)
        SoundId.HeavyLaunch -> weaponBurst(
            seconds = 0.24f, fromHz = 180f, toHz = 55f, noiseMix = 0.4f, decay = 12f)
        SoundId.NetLaunch -> weaponBurst(
            seconds = 0.18f, fromHz = 1100f, toHz = 420f, noiseMix = 0.75f, decay = 19f)
        // tone's attack defaults to 5 ms. Here release is the exponential time constant in
        // seconds.
        SoundId.MineDrop -> tone(
            seconds = 0.16f,
            frequency = 280f,
            shape = Shape.Triangle,
            release = 0.045f
        )
        SoundId.Ability -> tone(
            seconds = 0.22f,
            frequency = 620f,
            shape = Shape.Sine,
            release = 0.07f
        )
        SoundId.Explosion -> weaponBurst(
            seconds = 0.36f, fromHz = 120f, toHz = 45f, noiseMix = 0.8f, decay = 9f)
        SoundId.Knockout -> knockout()
        SoundId.Pickup -> pickup()
        SoundId.Boost -> boost()
        SoundId.Burn -> burn()
        SoundId.CountBeep -> tone(
            seconds = 0.14f,
            frequency = 740f,
            shape = Shape.Triangle,
            attack = 0.004f,
            release = 0.09f
        )
        SoundId.CountGo -> countGo()
        SoundId.Respawn -> respawn()
        SoundId.UiClick -> tone(
            seconds = 0.07f,
            frequency = 880f,
            shape = Shape.Sine,
            attack = 0.004f,
            release = 0.025f,
            gain = 0.4f
        )
        // Blast family: a sub THUMP, a bright CRACK, the BOOM body, the
        // rumble tail, a short room echo, random crackle and splash plops.
        SoundId.RocketBlast -> blast(
            seconds = 1.3f, boomFrom = 110f, boomTo = 38f,
            rumbleDecay = 3.2f, aftershock = 0f, seed = 4441)
        // aftershock = 1 turns on the delayed swell and the 34 Hz sub layer in blast. RocketBlast
        // passes 0, so both stay silent there. The lower rumbleDecay (1.9 vs 3.2) also makes the
        // tail last longer.
        SoundId.NukeBlast -> blast(
            seconds = 1.9f, boomFrom = 85f, boomTo = 26f,
            rumbleDecay = 1.9f, aftershock = 1f, seed = 9109)
    }

    /**
     * The shared blast engine, a one-pass render:
     * one-pole smoothers (crack, rumble, body, hiss), phase-accumulated
     * oscillators (thump, boom, sub, plops), white noise from a cheap LCG,
     * a slow random amplitude wobble for rubble roll, a delayed swell for
     * the nuke aftershock, saturation for punch, and a final room echo: two
     * delayed, tone-rolled copies of the dry render folded back under it.
     */
    private const val BLAST_SPLASHES = 4

    // The seed feeds both the per-sample LCG and blastRandom, which places the splashes, so a
    // given seed always gives the same blast.
    private fun blast(
        seconds: Float,
        boomFrom: Float,
        boomTo: Float,
        rumbleDecay: Float,
        aftershock: Float,
        seed: Int
    ): ShortArray {
        val dry = buffer(seconds)
        var rng = seed
        var thumpPhase = 0f
        var boomPhase = 0f
        var boomDetunePhase = 0f
        var subPhase = 0f
        var plopPhase = 0f
        var crackRaw = 0f           // one-pole lowpass memory
        var rumbleSlow = 0f
        var rumbleSmooth = 0f
        var rollLfo = 0f
        var bodyRaw = 0f
        var hissRaw = 0f
        var plopRaw = 0f
        // -1 means no plop window is active. Comparing against it detects when a new splash
        // starts.
        var currentSplash = -1
        var crackleHot = 0f
        // Debris splashes land between the boom and the lazy tail.
        val splashAt = FloatArray(BLAST_SPLASHES) { 0.5f + it * 0.16f + blastRandom(seed, it) * 0.08f }
        // Divisor for the soft-clipped boom. It only sets the boom's level relative to the other
        // layers, because toPcm rescales the whole mix by its peak afterwards.
        val clip = tanh(1.6f)
        for (n in dry.indices) {
            val t = n / RATE
            // Int overflow wraps in Kotlin, so this linear congruential step never throws. ushr 9
            // keeps the value non-negative, and % 2000 then maps noise into -1..0.999.
            rng = rng * 1103515245 + 12345
            val noise = ((rng ushr 9) % 2000) / 1000f - 1f

            // THUMP and CRACK: the first milliseconds of the blast.
            thumpPhase += (30f + 30f * exp(-t * 18f)) / RATE
            // Thump pitch falls from 60 Hz at t = 0 toward 30 Hz. The 2 ms linear ramp keeps the
            // first sample from clicking.
            val thump = osc(Shape.Sine, thumpPhase) * exp(-t * 9f) * min(1f, t / 0.002f)
            // A one-pole lowpass with coefficient 0.30. Subtracting it from the raw noise on the
            // next line leaves only the highs for the crack, which drops to about 1/e after 18 ms.
            crackRaw += (noise - crackRaw) * 0.30f
            val crack = (noise - crackRaw) * min(1f, t / 0.0015f) * exp(-t * 55f)

            // BODY: the falling boom with a detuned partner, soft-clipped.
            val boomHz = boomTo + (boomFrom - boomTo) * exp(-t * 7f)
            // The boom glides from boomFrom toward boomTo. For the rocket at t = 0.1 s this gives
            // 38 + 72·e^-0.7 ≈ 73.8 Hz.
            boomPhase += boomHz / RATE
            boomDetunePhase += boomHz * 1.19f / RATE
            // osc takes the fractional part of its phase, so doubling the accumulated boomPhase
            // gives a clean octave partial without a separate accumulator.
            val boomRaw = osc(Shape.Sine, boomPhase) + osc(Shape.Sine, boomDetunePhase) * 0.6f +
                osc(Shape.Sine, boomPhase * 2f) * 0.25f
            val boom = tanh(boomRaw * 1.3f) / clip * min(1f, t / 0.004f) * exp(-t * 4.2f)

            // TAIL: rubble roll. The slow random LFO breaks the exponential
            // decay into an irregular tumble.
            rumbleSlow += (noise - rumbleSlow) * 0.035f
            // Two cascaded lowpasses at 0.035 leave a dark, slowly moving rumble. The ×10 in the
            // final mix makes up for how small it becomes.
            rumbleSmooth += (rumbleSlow - rumbleSmooth) * 0.035f
            // With a coefficient of 0.0006 this filter wanders over hundreds of milliseconds. The
            // next line scales it around 0.8 and clamps it to 0.45..1.15, so the tail never cuts
            // out or overshoots badly.
            rollLfo += (noise - rollLfo) * 0.0006f
            val lfo = (0.8f + rollLfo * 14f).coerceIn(0.45f, 1.15f)
            // The tail fades in over roughly 50 ms (1 − e^-18t) and then decays at rumbleDecay per
            // second.
            val tail = (1f - exp(-t * 18f)) * exp(-t * rumbleDecay) * lfo

            // AFTERSHOCK: a second, lazier bloom under the tail.
            val swellT = t - 0.32f
            // The swell starts 0.32 s into the blast, ramps up over 0.2 s and decays at 2.4 per
            // second. It stays 0 whenever aftershock is 0.
            val swell = if (aftershock > 0f && swellT > 0f)
                aftershock * min(1f, swellT / 0.20f) * exp(-swellT * 2.4f) else 0f
            // The sub phase always advances, but its level is multiplied by swell, so it is
            // audible only when the aftershock is on.
            subPhase += 34f / RATE // 34 Hz sub under the swell
            val sub = osc(Shape.Sine, subPhase) * swell * 0.6f

            // WHOOMP: the audible pressure wave of the pop.
            bodyRaw += (noise - bodyRaw) * 0.18f
            // The difference of two lowpasses (0.18 and 0.035) acts as a band-pass on the noise: a
            // low thud without the deepest rumble.
            val whoomp = (bodyRaw - rumbleSlow) * exp(-t * 9f) * min(1f, t / 0.003f)

            // HISS: noise minus its lowpass = the highs only.
            hissRaw += (noise - hissRaw) * 0.45f
            // The hiss fades in over 30 ms, holds its full level until 50 ms, then decays at 5 per
            // second.
            val hiss = (noise - hissRaw) * exp(-(t - 0.05f).coerceAtLeast(0f) * 5f) *
                min(1f, t / 0.03f)

            // PLOPS: debris splashing down.
            var splash = -1
            // Each splash sounds for 90 ms. Jitter can bring two starts as close as 0.08 s apart,
            // so windows may overlap by up to 10 ms, and the higher index wins because the loop
            // runs upward.
            for (s in splashAt.indices) {
                val age = t - splashAt[s]
                if (age >= 0f && age < 0.09f) splash = s
            }
            // The reset also happens when the state drops back to -1, so the next splash always
            // starts its sweep from phase 0.
            if (splash != currentSplash) { // a new splash restarts its pitch sweep
                currentSplash = splash
                plopPhase = 0f
            }
            plopRaw += (noise - plopRaw) * 0.25f
            val plop = if (splash < 0) 0f else {
                val age = t - splashAt[splash]
                // Plop pitch sweeps from 900 Hz down toward 300 Hz within a few tens of
                // milliseconds of the splash.
                plopPhase += (300f + 600f * exp(-age * 60f)) / RATE
                ((noise - plopRaw) * 0.4f + osc(Shape.Sine, plopPhase) * 0.35f) *
                    exp(-age * 45f) * min(1f, age / 0.002f)
            }

            // Crackle: random thin pops, most likely around 0.55 s.
            val ignition = 0.0012f * exp(-((t - 0.55f) * (t - 0.55f)) / 0.12f)
            // Bits 7–22 of the current LCG state give a uniform draw in [0,1). At the 0.55 s peak
            // the chance of 0.0012 per sample triggers about 53 pops per second.
            if ((rng ushr 7 and 0xFFFF) / 65536f < ignition) crackleHot = 1f
            // Each pop decays by 0.93 per sample, so it halves in about 10 samples (about 0.2 ms).
            crackleHot *= 0.93f

            // The layers are summed without clamping. Any overshoot is handled later by toPcm,
            // which normalizes to the peak.
            dry[n] = thump * 0.9f + crack * 0.45f + boom +
                rumbleSmooth * (tail + swell) * 10f + sub +
                whoomp * 0.5f + hiss * 0.16f + noise * crackleHot * 0.3f + plop
        }

        // --- room echo: delayed, tone-rolled copies folded back in ---
        val wet = FloatArray(dry.size)
        // The taps are counted in samples, so their times in seconds hold only while RATE is
        // 44100.
        val tapA = 5733   // 0.130 s
        val tapB = 12789  // 0.290 s
        var echoA = 0f; var echoB = 0f
        for (n in dry.indices) {
            // The echoes read the dry buffer, not wet, so there is no feedback. The one-pole
            // smoothing (0.12 and 0.07) dulls each copy, and the later tap is dulled more.
            echoA += ((if (n >= tapA) dry[n - tapA] else 0f) - echoA) * 0.12f
            echoB += ((if (n >= tapB) dry[n - tapB] else 0f) - echoB) * 0.07f
            // This gain falls linearly over the last 60 ms, so the echo tails end at zero instead
            // of being cut off.
            val endFade = ((seconds - n / RATE) / 0.06f).coerceIn(0f, 1f)
            wet[n] = (dry[n] + echoA * 0.34f + echoB * 0.20f) * endFade
        }
        return toPcm(wet)
    }

    /** Deterministic per-splash scatter without touching the main LCG. */
    private fun blastRandom(seed: Int, salt: Int): Float {
        var x = seed * 668265261 + salt * 374761393
        x = x xor (x ushr 15)
        x *= 739982445
        x = x xor (x ushr 12)
        // The top 24 bits of the hashed value are divided by 2^24, so the result lies in [0,1).
        return (x ushr 8) / 16_777_216f
    }

    /**
     * The projectile whoosh: a falling pitch sweep blended with smoothed
     * noise. [decay] is how hard the gesture dies before the tail.
     */
    private fun weaponBurst(
        seconds: Float,
        fromHz: Float,
        toHz: Float,
        noiseMix: Float,
        decay: Float
    ): ShortArray {
        val out = buffer(seconds)
        var phase = 0f
        // The seed comes from the start pitch, so each weapon gets distinct noise. TorpedoLaunch,
        // for example, starts from 260·137 = 35620.
        var rng = (fromHz * 137).toInt()
        var smoothNoise = 0f
        for (n in out.indices) {
            val t = n / RATE
            rng = rng * 1103515245 + 12345
            val noise = ((rng ushr 9) % 2000) / 1000f - 1f
            smoothNoise += (noise - smoothNoise) * 0.2f
            // Pitch falls toward toHz at a fixed rate of 12 per second, whatever the duration.
            val freq = toHz + (fromHz - toHz) * exp(-t * 12f)
            phase += freq / RATE
            // The envelope has a 3 ms attack, an exponential decay, and a linear factor that
            // reaches 0 at the buffer's end.
            val env = min(1f, t / 0.003f) * exp(-t * decay) * (1f - t / seconds)
            // noiseMix trades tone for noise. At 0.7 (torpedo) the sine is weighted 0.65 and the
            // smoothed noise 1.4.
            out[n] = (osc(Shape.Sine, phase) * (1f - noiseMix * 0.5f) +
                smoothNoise * noiseMix * 2f) * env
        }
        return toPcm(out)
    }

    private fun osc(shape: Shape, phase: Float): Float {
        // Taking the fractional part lets callers pass any accumulated or multiplied phase,
        // including values far above 1.
        val p = phase - floor(phase)
        return when (shape) {
            Shape.Sine -> sin(2f * PI.toFloat() * p)
            Shape.Square -> if (p < 0.5f) 1f else -1f
            Shape.Saw -> 2f * p - 1f
            Shape.Triangle -> 1f - 4f * abs(p - 0.5f)
        }
    }

    // The length truncates to whole samples. For example, 0.14 s gives 6174 samples.
    private fun buffer(seconds: Float) = FloatArray((seconds * RATE).toInt())

    // Every sound is scaled so its loudest sample reaches 0.92 × 32767. The 1e-4 floor on peak
    // avoids dividing by zero, and an all-zero buffer stays silent.
    private fun toPcm(samples: FloatArray): ShortArray {
        var peak = 1e-4f
        for (s in samples) if (abs(s) > peak) peak = abs(s)
        val norm = 0.92f / peak
        return ShortArray(samples.size) { i ->
            (samples[i] * norm * Short.MAX_VALUE).toInt()
                .coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    private fun tone(
        seconds: Float,
        frequency: Float,
        shape: Shape,
        attack: Float = 0.005f,
        release: Float = 0.1f,
        gain: Float = 1f
    ): ShortArray {
        val out = buffer(seconds)
        var phase = 0f
        for (n in out.indices) {
            val t = n / RATE
            // A linear attack is multiplied by an exponential release. For UiClick, the 0.025 s
            // release leaves about e^-2.8 ≈ 0.06 of full level at the 0.07 s end.
            val env = min(1f, t / attack) * exp(-t / release)
            phase += frequency / RATE
            out[n] = osc(shape, phase) * env * gain
        }
        return toPcm(out)
    }

    private fun fire(): ShortArray {
        val out = buffer(0.14f)
        var phase = 0f
        for (n in out.indices) {
            val t = n / RATE
            val progress = t / 0.14f
            // The pitch curves from 1190 Hz at the start down to 240 Hz at the end. The half-phase
            // sine adds an octave below.
            val frequency = 950f * (1f - progress).pow(1.4f) + 240f
            phase += frequency / RATE
            val env = exp(-t * 26f)
            val attackRamp = min(1f, t / 0.003f)
            out[n] = (osc(Shape.Triangle, phase) * 0.65f + osc(Shape.Sine, phase * 0.5f) * 0.35f) *
                env * attackRamp
        }
        return toPcm(out)
    }

    private fun hit(): ShortArray {
        val out = buffer(0.16f)
        var rng = 22222
        var phase = 0f
        for (n in out.indices) {
            val t = n / RATE
            rng = rng * 1103515245 + 12345
            val noise = ((rng ushr 9) % 2000) / 1000f - 1f
            // The pitch drops 300 Hz per second from 170 Hz and is at 122 Hz when the 0.16 s
            // buffer ends.
            phase += (170f - t * 300f).coerceAtLeast(60f) / RATE
            out[n] = noise * exp(-t * 40f) * 0.7f +
                osc(Shape.Sine, phase) * exp(-t * 18f)
        }
        return toPcm(out)
    }

    private fun knockout(): ShortArray {
        val out = buffer(0.55f)
        var rng = 777
        var boom = 0f
        var shimmerPhase = 0f
        for (n in out.indices) {
            val t = n / RATE
            rng = rng * 1103515245 + 12345
            val noise = ((rng ushr 9) % 2000) / 1000f - 1f
            // The boom glides from 120 Hz toward 42 Hz.
            boom += (78f * exp(-t * 3f) + 42f) / RATE
            // The shimmer rises from 620 Hz. It is gated in only after 0.1 s, when it is at 770
            // Hz.
            shimmerPhase += (620f + t * 1500f) / RATE
            out[n] = osc(Shape.Sine, boom) * exp(-t * 5f) +
                noise * exp(-t * 9f) * 0.55f +
                osc(Shape.Triangle, shimmerPhase) * exp(-(t - 0.1f).coerceAtLeast(0f) * 9f) *
                    (if (t > 0.1f) 0.3f else 0f)
        }
        return toPcm(out)
    }

    private fun pickup(): ShortArray {
        val out = buffer(0.3f)
        var phaseA = 0f
        var phaseB = 0f
        for (n in out.indices) {
            val t = n / RATE
            phaseA += 660f / RATE
            phaseB += 990f / RATE
            val a = osc(Shape.Sine, phaseA) * exp(-t * 14f)
            // The second note (990 Hz, a 3:2 ratio over 660 Hz) enters 90 ms in and decays from
            // its own start time.
            val b = if (t > 0.09f) osc(Shape.Sine, phaseB) * exp(-(t - 0.09f) * 12f) else 0f
            out[n] = a * 0.8f + b
        }
        return toPcm(out)
    }

    private fun boost(): ShortArray {
        val out = buffer(0.4f)
        var phase = 0f
        for (n in out.indices) {
            val t = n / RATE
            val progress = t / 0.4f
            // Pitch rises quadratically, from 210 Hz to 1110 Hz at the end.
            phase += (210f + progress * progress * 900f) / RATE
            val env = min(1f, t / 0.04f) * (1f - progress).coerceAtLeast(0f)
            out[n] = (osc(Shape.Saw, phase) * 0.6f + osc(Shape.Sine, phase * 2f) * 0.4f) * env
        }
        return toPcm(out)
    }

    private fun burn(): ShortArray {
        val out = buffer(0.3f)
        var rng = 31313
        for (n in out.indices) {
            val t = n / RATE
            rng = rng * 1103515245 + 12345
            val noise = ((rng ushr 9) % 2000) / 1000f - 1f
            // Crackling: noise with a syncopated gate.
            val gate = if ((rng ushr 13) % 100 < 22) 1f else 0.25f
            out[n] = noise * gate * exp(-t * 7f)
        }
        return toPcm(out)
    }

    private fun countGo(): ShortArray {
        val out = buffer(0.4f)
        var phaseA = 0f
        var phaseB = 0f
        for (n in out.indices) {
            val t = n / RATE
            phaseA += 988f / RATE
            // The second tone enters after 0.1 s. Both tones decay at 6 per second from their own
            // start.
            phaseB += 1319f / RATE
            val a = osc(Shape.Triangle, phaseA) * exp(-t * 6f)
            val b = if (t > 0.1f) osc(Shape.Triangle, phaseB) * exp(-(t - 0.1f) * 6f) else 0f
            out[n] = a * 0.7f + b
        }
        return toPcm(out)
    }

    private fun respawn(): ShortArray {
        val out = buffer(0.45f)
        var rng = 909
        var smooth = 0f
        for (n in out.indices) {
            val t = n / RATE
            rng = rng * 1103515245 + 12345
            val noise = ((rng ushr 9) % 2000) / 1000f - 1f
            // The smoothing coefficient rises from 0.04 to about 0.15 at 0.45 s, so the noise gets
            // brighter over time.
            smooth += (noise - smooth) * (0.04f + t * 0.25f) // rising brightness
            // A half-sine envelope, 0 at both ends, so the sound fades in and out with no clicks.
            val env = sin(PI.toFloat() * (t / 0.45f))
            out[n] = smooth * env * 1.6f
        }
        return toPcm(out)
    }

    private fun renderEngineLoop(): ShortArray {
        val out = buffer(0.5f)
        val length = out.size.toFloat()
        for (index in out.indices) {
            // The phase runs from 0 to just under 1 across the buffer. Every multiplier below is
            // an integer, so each partial completes whole cycles and the loop restarts without a
            // jump. With 22050 samples, 44 cycles is an 88 Hz fundamental.
            val phase = index / length
            val gate = 0.82f + osc(Shape.Sine, phase * 6f) * 0.12f
            val low = osc(Shape.Sine, phase * 44f) * 0.68f
            val second = osc(Shape.Sine, phase * 88f) * 0.25f
            val third = osc(Shape.Sine, phase * 132f) * 0.06f
            val rumble = osc(Shape.Sine, phase * 22f) * 0.18f
            out[index] = (low + second + third + rumble) * gate
        }
        return toPcm(out)
    }

    private fun renderSkidLoop(): ShortArray {
        // Keep this asset strictly steady-state. Every partial completes a
        // whole number of periods in the buffer, so the loop seam is continuous.
        val out = buffer(0.4f)
        val length = out.size.toFloat()
        val harmonics = intArrayOf(31, 53, 79, 107, 139, 173, 211, 257, 307, 359, 419, 487)
        for (index in out.indices) {
            val phase = index / length
            var grain = 0f
            // harmonic is the position in the list and cycles is its value. Gain falls from 1 to
            // about 0.35 for the last entry.
            for ((harmonic, cycles) in harmonics.withIndex()) {
                // A fixed phase offset for each partial. Index 1, for example, gives 37 % 19 = 18,
                // so 18/19.
                val multiplier = (harmonic * 37) % 19 / 19f
                val partialGain = 1f / (1f + harmonic * 0.17f)
                grain += osc(Shape.Sine, phase * cycles + multiplier) * partialGain
            }
            val rubber = osc(Shape.Sine, phase * 13f) * 0.12f
            val slowPulse = 0.88f + osc(Shape.Sine, phase * 5f) * 0.12f
            out[index] = (grain * 0.18f + rubber) * slowPulse
        }
        return toPcm(out)
    }

    private fun renderMusic(): ShortArray {
        val bpm = 112f
        // At 112 bpm one beat lasts about 0.536 s. Eight bars of four beats give roughly 17.1 s.
        val beat = 60f / bpm
        val bars = 8
        val totalSeconds = beat * 4 * bars
        val out = buffer(totalSeconds)

        // Equal temperament with note 69 at 440 Hz. For example, 45 gives 110 Hz.
        fun midiHz(note: Int): Float {
            return 440f * 2f.pow((note - 69) / 12f)
        }

        // Every add* helper takes its start in beats and mixes into out by addition. Notes running
        // past the buffer end are cut off, not wrapped.
        fun addKick(starts: Float) {
            val start = (starts * beat * RATE).toInt()
            var phase = 0f
            val length = (0.16f * RATE).toInt()
            for (i in 0 until length) {
                val idx = start + i
                if (idx >= out.size) break
                val t = i / RATE
                phase += (120f * exp(-t * 26f) + 44f) / RATE
                val env = exp(-t * 17f)
                out[idx] += osc(Shape.Sine, phase) * env * 0.9f
            }
        }

        fun addHat(starts: Float) {
            val start = (starts * beat * RATE).toInt()
            // Offsetting the seed by the start sample gives each hat hit its own noise.
            var rng = 4242 + start
            for (i in 0 until (0.05f * RATE).toInt()) {
                val idx = start + i
                if (idx >= out.size) break
                val t = i / RATE
                rng = rng * 1103515245 + 12345
                val noise = ((rng ushr 9) % 2000) / 1000f - 1f
                out[idx] += noise * exp(-t * 90f) * 0.16f
            }
        }

        fun addBass(starts: Float, note: Int, length: Float) {
            val start = (starts * beat * RATE).toInt()
            // The length is given in beats, so 0.55 is just over half a beat.
            val n = (length * beat * RATE).toInt()
            var phase = 0f
            val frequency = midiHz(note)
            for (i in 0 until n) {
                val idx = start + i
                if (idx >= out.size) break
                val t = i / RATE
                phase += frequency / RATE
                val env = min(1f, t / 0.01f) * exp(-t * 3.2f)
                out[idx] += (osc(Shape.Triangle, phase) * 0.45f +
                    osc(Shape.Sine, phase * 0.5f) * 0.5f) * env * 0.42f
            }
        }

        fun addPluck(starts: Float, note: Int) {
            val start = (starts * beat * RATE).toInt()
            var phase = 0f
            val frequency = midiHz(note)
            for (i in 0 until (0.22f * RATE).toInt()) {
                val idx = start + i
                if (idx >= out.size) break
                val t = i / RATE
                phase += frequency / RATE
                val env = min(1f, t / 0.004f) * exp(-t * 15f)
                out[idx] += (osc(Shape.Sine, phase) + osc(Shape.Sine, phase * 3f) * 0.18f) *
                    env * 0.3f
            }
        }

        // Chord loop: Am · F · C · G roots as MIDI notes, two bars each.
        val roots = listOf(45, 41, 36, 43)
        for (bar in 0 until bars) {
            // bar / 2 holds each root for two bars before moving on.
            val chord = roots[(bar / 2) % roots.size]
            val barStart = bar * 4f
            for (quarter in 0 until 4) {
                val tAt = barStart + quarter
                addKick(tAt)
                addHat(tAt + 0.5f)
                addBass(tAt, chord, 0.55f)
                // The offbeat bass on the fourth quarter moves three semitones up.
                addBass(tAt + 0.5f, chord + if (quarter == 3) 3 else 0, 0.35f)
            }
            // Eighth-note arpeggio over the chord tones.
            val arp = listOf(
                chord + 24,
                chord + 27,
                chord + 31,
                chord + 36,
                chord + 31,
                chord + 27,
                chord + 31,
                chord + 24
            )
            // Eight plucks half a beat apart fill the four-beat bar, using the offsets 24–36
            // semitones above the root.
            arp.forEachIndexed { i, note -> addPluck(barStart + i * 0.5f, note) }
        }
        // The whole mix is normalized once, so kick, bass and plucks keep their relative levels.
        return toPcm(out)
    }

    private enum class Shape { Sine, Square, Saw, Triangle }
}
