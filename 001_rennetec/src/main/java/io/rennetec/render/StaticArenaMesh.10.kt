/*
 * Declares a class whose private companion holds two empty Float lists, shared by every instance.
 */
package io.rennetec.render

class StaticArenaMesh {
    private companion object {
        private val SOLID_TRIANGLE = emptyList<Float>()
        private val SKIRT_QUAD = emptyList<Float>()
    }
}
