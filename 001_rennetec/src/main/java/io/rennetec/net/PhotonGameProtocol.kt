/*
 * Constants: a version string, integer codes 1 to 4, and a 16 KiB byte limit.
 */
package io.rennetec.net

object PhotonGameProtocol {
    const val APP_VERSION = "boatbrawl-photon-v1"
    const val JOIN = 1
    const val CLIENT = 2
    const val CONTROL = 3
    const val SNAPSHOT = 4
    const val MAX_BYTES = 16 * 1024
}
