/*
 * Captures one purchases command with its customer and its result callbacks and, once run,
 * forwards all of them to MacPurchases.performCommand.
 */
package io.rennetec.purchases

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class MacPurchasesPerformClosure2(
    private val current: Int,
    private val onSuccess: (JsonObject) -> Unit,
    private val customer: String?,
    private val command: String,
    private val onError: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MacPurchases.performCommand(current, customer, command, onSuccess, onError)
    }
}
