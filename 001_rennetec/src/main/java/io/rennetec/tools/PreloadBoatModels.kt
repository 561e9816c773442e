/*
 * Exposes BoatModels.preloadAll as a top-level suspending function, returning once that call
 * completes.
 */
package io.rennetec.tools

import io.rennetec.boats.BoatModels

suspend fun preloadBoatModels() {
    BoatModels.preloadAll()
}
