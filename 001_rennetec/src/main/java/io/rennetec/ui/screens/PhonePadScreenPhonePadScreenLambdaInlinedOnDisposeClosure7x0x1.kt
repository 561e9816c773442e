package io.rennetec.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import io.rennetec.net.PhonePadClient

class PhonePadScreenPhonePadScreenLambdaInlinedOnDisposeClosure7x0x1(private val clientState: MutableState<PhonePadClient?>) : DisposableEffectResult {
    override fun dispose() {
        clientState.value?.close()
    }
}
