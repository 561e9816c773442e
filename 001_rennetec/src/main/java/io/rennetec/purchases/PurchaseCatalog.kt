/*
 * Decides whether the test store is used and whether an offering's product IDs are allowed.
 */
package io.rennetec.purchases

internal object PurchaseCatalog {
    fun useTestStore(debugBuild: Boolean, requested: Boolean): Boolean =
        debugBuild && requested

    fun allowedOffering(
        productIds: List<String>,
        testStore: Boolean,
    ): Boolean {
        val allowed = if (testStore) {
            setOf("premium_boats_lifetime", "lifetime", "monthly", "yearly")
        } else {
            setOf("premium_boats_lifetime")
        }
        // For example, ["premium_boats_lifetime", "monthly"] passes only with the test store, and
        // an empty list never passes.
        return productIds.isNotEmpty() && productIds.all { it in allowed }
    }
}
