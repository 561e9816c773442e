/*
 * Desktop purchase hooks that need no setup, report no customer center, and forward restore,
 * identify and sign-out to MacPurchases. The paywall combines MacPurchases state with PremiumBoats
 * state.
 */
package io.rennetec.purchases

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

fun platformPurchasesInitialize() = Unit

val platformCustomerCenterAvailable: Boolean get() = false

fun platformRestorePurchases(result: (Boolean, String?) -> Unit) = MacPurchases.restore(result)

/** Desktop paywall backed by MacPurchases; rendered only while the paywall is visible. */
@Composable internal fun PremiumBoatsPaywall() {
    if (!PremiumBoats.paywallVisible) return
    // Keyed on Unit, the price loads once each time the paywall enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { MacPurchases.loadPrice() }
    // The sheet shows busy while either the store or a PremiumBoats restore runs, and the store's
    // message wins over PremiumBoats.message.
    PremiumBoatsSheet(
        price = MacPurchases.price,
        busy = MacPurchases.busy || PremiumBoats.restoreBusy,
        message = MacPurchases.message ?: PremiumBoats.message,
        onBuy = { MacPurchases.buy() },
        onRestore = { PremiumBoats.restore() },
        onRetry = { MacPurchases.loadPrice() },
        onDismiss = { PremiumBoats.dismissPaywall() },
        testStore = MacPurchases.environment.testStore,
    )
}

fun platformPurchasesIdentify(firebaseUid: String) = MacPurchases.identify(firebaseUid)

fun platformPurchasesSignOut() = MacPurchases.signOut()

/**
 * A missing, null or non-boolean "active" value gives false; an object or array under the key
 * makes jsonPrimitive throw.
 */
internal fun JsonObject.active(): Boolean =
    this["active"]?.jsonPrimitive?.booleanOrNull == true

/**
 * Timeouts point to Restore so that an approved payment is not bought again.
 */
internal fun Throwable.storeMessage(): String =
    if (this is TimeoutCancellationException) {
        "The store is taking longer than expected. If you approved a payment, use Restore Purchases before trying again."
    } else {
        message ?: "Could not connect to the store. Please try again."
    }
