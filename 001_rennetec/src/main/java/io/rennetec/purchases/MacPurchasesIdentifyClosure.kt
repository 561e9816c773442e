/*
 * Binds an identifyAccount call on MacPurchases to its arguments, so the call can run later as a
 * suspend callback.
 */
package io.rennetec.purchases

import kotlinx.coroutines.CoroutineScope

internal class MacPurchasesIdentifyClosure(
    private val current: Int,
    private val value: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MacPurchases.identifyAccount(current, value)
    }
}
