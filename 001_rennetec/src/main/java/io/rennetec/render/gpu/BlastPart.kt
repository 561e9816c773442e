package io.rennetec.render.gpu

/**
 * One primitive class of the blast's geometry, handed to the sink with its
 * position, scale, spin and opacity.
 */
enum class BlastPart {
    /** The opening glow. */
    Flash,

    /** The hot core of the fireball. */
    Core,

    /** A churning fire lobe. */
    Fire,

    /** An ember glow rising on the fade phase. */
    Ember,

    /** The shock ring on the water. */
    Shock,

    /** The nuke's expanding water ring. */
    WaterRing,

    /** A water column or splash. */
    Spray,

    /** One ballistic debris chunk. */
    Debris,

    /** A bright spark, thrown out or flying with the debris. */
    Spark,

    /** A smoke puff. */
    Smoke,

    /** A plume puff. */
    Plume,

    /** The mushroom's stem segments. */
    Stem,

    /** The mushroom cap's fire. */
    CapFire,

    /** The mushroom cap's rolling smoke. */
    CapSmoke,
}
