package io.rennetec.render.gl

/**
 * Shader dialect for the portable GL backend: desktop GL 3.3 core or
 * GLES 3.0, each with its vertex and fragment shader headers.
 */
enum class GlslDialect(val header: String, val fragmentHeader: String) {
    Core330("#version 330 core\n", "#version 330 core\n"),
    Es300(
        "#version 300 es\nprecision highp float;\n",
        "#version 300 es\nprecision highp float;\nprecision highp sampler2DShadow;\n",
    );
}
