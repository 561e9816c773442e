package io.rennetec.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import io.rennetec.ui.input.DeviceTilt

class PhonePadScreenControllerSurfaceLambdaInlinedOnDisposeClosure20x0x1(private val tilting: Boolean) : DisposableEffectResult {
    override fun dispose() {
        if (tilting) DeviceTilt.stop()
    }
}
