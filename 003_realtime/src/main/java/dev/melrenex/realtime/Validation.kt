/*
 * Throws IllegalArgumentException for blank text or text over maxBytes as UTF-8, where "é" counts
 * as two bytes.
 */
package dev.melrenex.realtime

/**
 * Checks text bound for the native client: not blank, and at most [maxBytes] bytes as UTF-8.
 */
fun validateText(text: String, maxBytes: Int) {
  require(text.isNotBlank() && text.encodeToByteArray().size <= maxBytes) {
    "Text must be 1 to $maxBytes bytes"
  }
}
