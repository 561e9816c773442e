package io.rennetec.ui.screens

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PhonePadScreenPadSettingsClosure1x1 : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = Unit
}
