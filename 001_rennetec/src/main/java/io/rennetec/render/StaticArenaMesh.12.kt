package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.render.water.WaterShaping

class StaticArenaMesh {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var shaping: WaterShaping

    /**
     * Equality compares color, y and water together.
     */
    private data class Surface(val color: Color, val y: Float, val water: WaterShaping)
}
