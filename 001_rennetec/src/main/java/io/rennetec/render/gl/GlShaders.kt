/*
 * Builds every shader source as a string that starts with the dialect's header. The uniform names
 * here must match the strings `GlSceneBackend` passes to `uniformLocation`. The scene vertex stage
 * hands world position, normal, uv and fade to the fragment stage. The fragment stage takes base
 * colour (optionally textured), tints water by depth and ripple, lights it with ambient plus the
 * directional loop, and adds emissive. It then mixes toward white by the flash and fades to fog
 * colour. Fog is linear: start 100, end 300 and distance 200 give a 0.5 mix.
 */
package io.rennetec.render.gl

/**
 * GLSL sources for the GL backends, each prefixed with the [GlslDialect]'s header. Attribute
 * locations are bound by [GlProgramBuilder]: aPosition 0, aNormal / aColor 1, aTexCoord 2.
 */
internal object GlShaders {
    /** Pixel-space sprites: [aPosition] in pixels from the top-left, mapped through uViewport (w, h). */
    fun spriteVertex(dialect: GlslDialect): String = dialect.header + """
        in vec2 aPosition;
        in vec4 aColor;
        in vec2 aTexCoord;
        uniform vec4 uViewport;
        out vec4 vColor;
        out vec2 vTexCoord;
        void main() {
            vec2 ndc = vec2(aPosition.x / uViewport.x * 2.0 - 1.0, 1.0 - aPosition.y / uViewport.y * 2.0);
            gl_Position = vec4(ndc, 0.0, 1.0);
            vColor = aColor;
            vTexCoord = aTexCoord;
        }
    """.trimIndent()

    /**
     * The texel is multiplied by the vertex colour, so vertex colour tints sprites and its alpha
     * fades them.
     */
    fun spriteFragment(dialect: GlslDialect): String = dialect.fragmentHeader + """
        in vec4 vColor;
        in vec2 vTexCoord;
        uniform sampler2D uSprite;
        out vec4 fragColor;
        void main() {
            fragColor = texture(uSprite, vTexCoord) * vColor;
        }
    """.trimIndent()

    /**
     * Scene meshes: model and view-projection matrices; water faces keep their fade in the
     * normal's x and their wave energy / depth in the texture coordinate, and get a flat up normal.
     */
    fun sceneVertex(dialect: GlslDialect): String = dialect.header + """
        in vec3 aPosition;
        in vec3 aNormal;
        in vec2 aTexCoord;
        uniform mat4 uModel;
        uniform mat4 uViewProjection;
        uniform float uWater;
        out vec3 vWorld;
        out vec3 vNormal;
        out vec2 vTexCoord;
        out float vFade;
        void main() {
            vec4 world = uModel * vec4(aPosition, 1.0);
            vWorld = world.xyz;
            vec3 normal = uWater > 0.0 ? vec3(0.0, 1.0, 0.0) : aNormal;
            vNormal = normalize(transpose(inverse(mat3(uModel))) * normal);
            vFade = uWater > 0.0 ? aNormal.x : 1.0;
            vTexCoord = aTexCoord;
            gl_Position = uViewProjection * world;
        }
    """.trimIndent()

    /** Lambert (a lit top face keeps about its own colour) + Blinn-Phong over up to [MAX_LIGHTS] directional lights, emissive, water tint, hit flash, linear fog. */
    fun sceneFragment(dialect: GlslDialect): String = dialect.fragmentHeader + """
        in vec3 vWorld;
        in vec3 vNormal;
        in vec2 vTexCoord;
        in float vFade;
        uniform vec4 uBaseColor;
        uniform vec4 uEmissive;
        uniform vec4 uSurface;
        uniform float uLit;
        uniform float uWater;
        uniform float uTextured;
        uniform sampler2D uAlbedo;
        uniform vec3 uEye;
        uniform vec3 uAmbient;
        uniform int uLightCount;
        uniform vec3 uLightDirection[$MAX_LIGHTS];
        uniform vec3 uLightColor[$MAX_LIGHTS];
        uniform vec4 uFog;
        uniform vec3 uFogColor;
        uniform vec3 uShallow;
        uniform vec3 uDeep;
        uniform vec4 uRipple;
        out vec4 fragColor;
        void main() {
            vec4 base = uBaseColor;
            if (uTextured > 0.0) base *= texture(uAlbedo, vTexCoord);
            vec3 normal = normalize(vNormal);
            if (!gl_FrontFacing) normal = -normal;
            if (uWater > 0.0) {
                float depth = clamp(vTexCoord.y, 0.0, 1.0);
                vec3 water = mix(uShallow, uDeep, depth);
                base.rgb = mix(base.rgb, water, 0.35 * uWater);
                float ripple = sin(vWorld.x * 0.021 + uRipple.w * uRipple.y * 3.0) *
                    sin(vWorld.z * 0.017 - uRipple.w * uRipple.y * 2.2);
                base.rgb += vec3(ripple * uRipple.x * 0.08 * clamp(vTexCoord.x, 0.0, 1.0));
                base.a *= vFade;
            }
            vec3 color = base.rgb;
            if (uLit > 0.0) {
                vec3 view = normalize(uEye - vWorld);
                float roughness = uSurface.x;
                float shininess = mix(96.0, 6.0, roughness);
                vec3 light = uAmbient * 0.6;
                vec3 specular = vec3(0.0);
                for (int i = 0; i < uLightCount; i++) {
                    vec3 toLight = -normalize(uLightDirection[i]);
                    float diffuse = max(dot(normal, toLight), 0.0);
                    light += uLightColor[i] * diffuse * 0.3;
                    vec3 halfway = normalize(toLight + view);
                    specular += uLightColor[i] * pow(max(dot(normal, halfway), 0.0), shininess) * (1.0 - roughness) * 0.18 * step(0.0, diffuse);
                }
                color = color * light + specular * mix(vec3(1.0), base.rgb, uSurface.y);
            }
            color += uEmissive.rgb * uEmissive.a;
            color = mix(color, vec3(1.0), uSurface.z);
            float fog = clamp((length(vWorld - uEye) - uFog.x) / max(uFog.y - uFog.x, 1.0), 0.0, 1.0);
            color = mix(color, uFogColor, fog * uFog.z);
            fragColor = vec4(clamp(color, 0.0, 1.0), base.a * uSurface.w);
        }
    """.trimIndent()

    /**
     * This value is spliced into the GLSL light array sizes. The scene backend also uses it to
     * size its location arrays and to cap how many lights it sends, so one change updates all
     * three.
     */
    const val MAX_LIGHTS = 4
}
