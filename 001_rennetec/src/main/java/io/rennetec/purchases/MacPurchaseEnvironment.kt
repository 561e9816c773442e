/*
 * Only flag "1" selects the test store key and "test:"-prefixed customer ids.
 */
package io.rennetec.purchases

class MacPurchaseEnvironment(flag: String?) {
    val testStore = flag == "1"
    val key = if (testStore) "test_REPLACE_WITH_API_KEY" else "appl_REPLACE_WITH_API_KEY"
    fun customerId(firebaseUid: String) = if (testStore) "test:$firebaseUid" else firebaseUid
}
