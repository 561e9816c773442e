package io.rennetec.render.gpu

class GpuSceneFactory {
    // Boat accent materials followed by the dynamic ones, keyed by material id.
    private fun dynamicMaterials(): Map<String, GpuMaterial> {
        // Accent materials go first so that a dynamic entry with the same id replaces the accent
        // one when the map is built below.
        val accents = boatAccentMaterials()
        // Hex literals above 0x7FFFFFFF are Long in Kotlin, so those need .toInt() to reinterpret
        // the same 32 bits as an Int. Literals whose top byte is below 0x80, such as 0x66030A12,
        // already fit in an Int and are passed as they are. Every material with a blend mode uses
        // a top byte other than 0xFF, while opaque entries use 0xFF. Keep the "dynamic/" prefix on
        // new ids so that they cannot clash with accent ids by accident. Also keep each id unique
        // within this list, because a repeat would silently replace the earlier entry.
        val dynamic = listOf(
            GpuMaterial("dynamic/kart-player", PackedColor(0xFFFF7A22.toInt()), roughness = 0.26f, metallic = 0.04f),
            GpuMaterial("dynamic/kart-red", PackedColor(0xFFFF3A42.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-blue", PackedColor(0xFF2A48FF.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-green", PackedColor(0xFF3CFF5A.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-yellow", PackedColor(0xFFFFD000.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-purple", PackedColor(0xFFC43DFF.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-trim", PackedColor(0xFFE8EEF5.toInt()), roughness = 0.32f, metallic = 0.18f),
            GpuMaterial("dynamic/kart-dark", PackedColor(0xFF2C3340.toInt()), roughness = 0.55f, metallic = 0.12f),
            GpuMaterial("dynamic/hull-wreck", PackedColor(0xFF8B939C.toInt()), roughness = 0.78f, metallic = 0.04f),
            GpuMaterial("dynamic/wheel", PackedColor(0xFF1A1D24.toInt()), roughness = 0.88f),
            GpuMaterial("dynamic/wheel-hub", PackedColor(0xFFFFD24A.toInt()), roughness = 0.35f, metallic = 0.22f),
            GpuMaterial("dynamic/kart-accent", PackedColor(0xFFFF8F2E.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/health-bar-back", PackedColor(0xFF0D1420.toInt()), roughness = 0.95f),
            GpuMaterial("dynamic/health-bar-good", PackedColor(0xFF3DFF5A.toInt()), roughness = 0.5f, emissive = PackedColor(0xFF3DFF5A.toInt()), emissiveStrength = 1.1f),
            GpuMaterial("dynamic/health-bar-warn", PackedColor(0xFFFFA43A.toInt()), roughness = 0.5f, emissive = PackedColor(0xFFFFA43A.toInt()), emissiveStrength = 0.9f),
            GpuMaterial("dynamic/health-bar-low", PackedColor(0xFFFF4D69.toInt()), roughness = 0.5f, emissive = PackedColor(0xFFFF4D69.toInt()), emissiveStrength = 0.9f),
            GpuMaterial("dynamic/health-bar-missing", PackedColor(0xFFFF3A42.toInt()), roughness = 0.5f, emissive = PackedColor(0xFFFF3A42.toInt()), emissiveStrength = 1.1f),
            GpuMaterial("dynamic/mine-base", PackedColor(0xFF202936.toInt()), roughness = 0.8f, metallic = 0.12f),
            GpuMaterial("dynamic/log-bark", PackedColor(0xFF6B3A1F.toInt()), roughness = 0.92f),
            GpuMaterial("dynamic/log-bark-dark", PackedColor(0xFF3E2414.toInt()), roughness = 0.94f),
            GpuMaterial("dynamic/log-heartwood", PackedColor(0xFFC9783A.toInt()), roughness = 0.78f),
            GpuMaterial("dynamic/log-ring", PackedColor(0xFF7A3E1C.toInt()), roughness = 0.82f),
            GpuMaterial("dynamic/mine-hazard", PackedColor(0xFFFFC43D.toInt()), roughness = 0.5f, metallic = 0.04f, emissive = PackedColor(0xFFFF9F28.toInt()), emissiveStrength = 0.18f),
            GpuMaterial("dynamic/mine-armed", PackedColor(0xFFFF354F.toInt()), roughness = 0.32f, emissive = PackedColor(0xFFFF263F.toInt()), emissiveStrength = 1.15f),
            GpuMaterial("dynamic/mine-arming", PackedColor(0xFFFFA22E.toInt()), roughness = 0.38f, emissive = PackedColor(0xFFFF8D24.toInt()), emissiveStrength = 0.52f),
            GpuMaterial("dynamic/mine-shadow", PackedColor(0x66030A12), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.None),
            GpuMaterial("dynamic/helmet-red", PackedColor(0xFFF33A4E.toInt()), roughness = 0.3f, metallic = 0.04f),
            GpuMaterial("dynamic/helmet-white", PackedColor(0xFFF5F8FC.toInt()), roughness = 0.28f, metallic = 0.03f),
            GpuMaterial("dynamic/helmet-visor", PackedColor(0xFF0D2038.toInt()), roughness = 0.18f, metallic = 0.32f),
            GpuMaterial("dynamic/driver-player", PackedColor(0xFF8FDC3A.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-red", PackedColor(0xFFFF7A6E.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-blue", PackedColor(0xFF6EC4FF.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-green", PackedColor(0xFF5FE08A.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-yellow", PackedColor(0xFFFFD45C.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-purple", PackedColor(0xFFC48BFF.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/shield-glow", PackedColor(0x8841D8F2.toInt()), emissive = PackedColor(0xFF5CEFFF.toInt()), emissiveStrength = 1.55f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/invincible-glow", PackedColor(0xFF9AE8FF.toInt()), roughness = 0.08f, metallic = 0.04f, emissive = PackedColor(0xFFC4FFFF.toInt()), emissiveStrength = 0.55f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.None, overlay = true),
            GpuMaterial("dynamic/effect-smoke", PackedColor(0x8CE8EDF2.toInt()), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/sand-dust", PackedColor(0x99E8C878.toInt()), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/health", PackedColor(0xFF39E89A.toInt()), emissive = PackedColor(0xFF30D98C.toInt()), emissiveStrength = 1.55f),
            GpuMaterial("dynamic/rapid", PackedColor(0xFFFFE14A.toInt()), emissive = PackedColor(0xFFFFC02E.toInt()), emissiveStrength = 1.65f),
            GpuMaterial("dynamic/bullet", PackedColor(0xFFC9F5FF.toInt()), emissive = PackedColor(0xFF8EE7FF.toInt()), emissiveStrength = 1.7f),
            GpuMaterial("dynamic/mg-tracer", PackedColor(0xFFB07CFF.toInt()), emissive = PackedColor(0xFF8C5CFF.toInt()), emissiveStrength = 1.75f),
            GpuMaterial("dynamic/nuke", PackedColor(0xFF7CFF4A.toInt()), emissive = PackedColor(0xFFC8FF4A.toInt()), emissiveStrength = 1.9f),
            GpuMaterial("dynamic/cannon", PackedColor(0xFFFF9C39.toInt()), emissive = PackedColor(0xFFFF7A18.toInt()), emissiveStrength = 1.7f),
            GpuMaterial("dynamic/grenade", PackedColor(0xFF1E6B32.toInt()), roughness = 0.32f, metallic = 0.28f, emissive = PackedColor(0xFF3DBA52.toInt()), emissiveStrength = 0.55f),
            GpuMaterial("dynamic/grenade-mark", PackedColor(0x66081410), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/grenade-mark-ring", PackedColor(0x9948E868.toInt()), roughness = 0.4f, emissive = PackedColor(0xFF7CFF8A.toInt()), emissiveStrength = 1.35f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/star-crate", PackedColor(0xFFFFE156.toInt()), emissive = PackedColor(0xFFFFF6A8.toInt()), emissiveStrength = 1.8f),
            GpuMaterial("dynamic/mace-crate", PackedColor(0xFFD8DEE6.toInt()), emissive = PackedColor(0xFFFFFFFF.toInt()), emissiveStrength = 1.35f),
            GpuMaterial("dynamic/fake-crate", PackedColor(0xFFFFC94A.toInt()), emissive = PackedColor(0xFFFFE156.toInt()), emissiveStrength = 1.45f),
            GpuMaterial("dynamic/ice", PackedColor(0xFFE8F6FF.toInt()), emissive = PackedColor(0xFFD4EEFC.toInt()), emissiveStrength = 1.45f),
            GpuMaterial("dynamic/ice-crate", PackedColor(0xFFC5E4F4.toInt()), roughness = 0.34f, emissive = PackedColor(0xFFD8EEFC.toInt()), emissiveStrength = 0.38f),
            GpuMaterial("dynamic/ice-trim", PackedColor(0xFFF4FBFF.toInt()), roughness = 0.22f, metallic = 0.06f, emissive = PackedColor(0xFFE8F4FF.toInt()), emissiveStrength = 0.42f),
            GpuMaterial("dynamic/ice-panel", PackedColor(0xFF8EC8E8.toInt()), roughness = 0.28f, metallic = 0.08f, emissive = PackedColor(0xFFB8E0F4.toInt()), emissiveStrength = 0.5f),
            GpuMaterial("dynamic/ice-shell", PackedColor(0x99D4F0FF.toInt()), roughness = 0.1f, metallic = 0.12f, emissive = PackedColor(0xFFE8F8FF.toInt()), emissiveStrength = 0.62f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/pickup-trim", PackedColor.White, roughness = 0.25f, metallic = 0.2f),
            GpuMaterial("dynamic/crate-body", PackedColor(0xFFFF7A28.toInt()), roughness = 0.34f, emissive = PackedColor(0xFFFF9A3A.toInt()), emissiveStrength = 0.42f),
            GpuMaterial("dynamic/crate-trim", PackedColor(0xFFFFE156.toInt()), roughness = 0.22f, metallic = 0.06f, emissive = PackedColor(0xFFFFD23F.toInt()), emissiveStrength = 0.55f),
            GpuMaterial("dynamic/crate-panel", PackedColor(0xFF2F9BFF.toInt()), roughness = 0.28f, metallic = 0.08f, emissive = PackedColor(0xFF4EB0FF.toInt()), emissiveStrength = 0.62f),
            GpuMaterial("dynamic/effect-cyan", PackedColor(0x6649E9FF), emissive = PackedColor(0xFF49E9FF.toInt()), emissiveStrength = 1.7f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/effect-orange", PackedColor(0x66FF9C39), emissive = PackedColor(0xFFFF9C39.toInt()), emissiveStrength = 1.8f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/effect-red", PackedColor(0x66FF4D69), emissive = PackedColor(0xFFFF4D69.toInt()), emissiveStrength = 1.8f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/wake-foam", PackedColor(0xA6F6FEFF.toInt()), roughness = 0.92f, emissive = PackedColor(0xFFEEFCFF.toInt()), emissiveStrength = 0.4f, blend = GpuBlendMode.Alpha, lit = false, wake = true),
            GpuMaterial("dynamic/ripple-foam", PackedColor(0x59EAFDFF), roughness = 0.88f, emissive = PackedColor(0xFFD8F4FF.toInt()), emissiveStrength = 0.22f, blend = GpuBlendMode.Alpha, lit = false, wake = true),
            GpuMaterial("dynamic/spray", PackedColor(0xB2FBFFFF.toInt()), roughness = 0.9f, emissive = PackedColor(0xFFDFF8FF.toInt()), emissiveStrength = 0.5f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/geyser-core", PackedColor(0x99B8F7FF.toInt()), emissive = PackedColor(0xFF7EF4FF.toInt()), emissiveStrength = 1.85f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/geyser-steam", PackedColor(0x66F4FDFF), emissive = PackedColor(0xFFEEFCFF.toInt()), emissiveStrength = 1.15f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/geyser-vent", PackedColor(0xAAF2FFFC.toInt()), emissive = PackedColor(0xFFC8FFF8.toInt()), emissiveStrength = 1.35f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/blast-flash", PackedColor(0x99FFF1CC.toInt()), emissive = PackedColor(0xFFFFF0C8.toInt()), emissiveStrength = 2f, blend = GpuBlendMode.Additive, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-shock", PackedColor(0x80FFE2B8.toInt()), emissive = PackedColor(0xFFFFD9A0.toInt()), emissiveStrength = 1.4f, blend = GpuBlendMode.Additive, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-core", PackedColor(0xE6FFD67A.toInt()), roughness = 1f, emissive = PackedColor(0xFFFFCB52.toInt()), emissiveStrength = 1.5f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-fire", PackedColor(0xE6FF7426.toInt()), roughness = 1f, emissive = PackedColor(0xFFFF6414.toInt()), emissiveStrength = 1.2f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-ember", PackedColor(0xCCA82A14.toInt()), roughness = 1f, emissive = PackedColor(0xFFB82C12.toInt()), emissiveStrength = 0.85f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-smoke", PackedColor(0xCC67615C.toInt()), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-plume", PackedColor(0xB3A8A29C.toInt()), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-debris", PackedColor(0xFF2A2B30.toInt()), roughness = 0.85f),
            GpuMaterial("dynamic/premium-wake-gold", PackedColor(0xD9FFC94A.toInt()), roughness = 0.9f, emissive = PackedColor(0xFFFFB020.toInt()), emissiveStrength = 1f, blend = GpuBlendMode.Alpha, lit = false, wake = true),
            GpuMaterial("dynamic/premium-wake-violet", PackedColor(0xE08A4DFF.toInt()), roughness = 0.9f, emissive = PackedColor(0xFF7A36FF.toInt()), emissiveStrength = 1.25f, blend = GpuBlendMode.Alpha, lit = false, wake = true),
            GpuMaterial("dynamic/premium-glint-gold", PackedColor(0xF2FFD04D.toInt()), roughness = 1f, emissive = PackedColor(0xFFFFC21F.toInt()), emissiveStrength = 1.4f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/premium-glint-violet", PackedColor(0xF2A56BFF.toInt()), roughness = 1f, emissive = PackedColor(0xFF9150FF.toInt()), emissiveStrength = 1.6f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/default", PackedColor.White),
        )
        // associateBy keeps the last element for a duplicate key, so a later entry always wins.
        // The resulting map keeps insertion order: accents first, then this list, with a replaced
        // key staying at its first position. The lists and the map are rebuilt on every call, so
        // callers that need one shared instance should cache the result.
        return (accents + dynamic).associateBy { it.id }
    }

}
