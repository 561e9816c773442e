/*
 * Shows legal-page text buttons two per row, each opening a fixed URL built from its slug, and
 * compact mode keeps only the first two. A click tries platformOpenLegalPage, falls back to the
 * URI handler when that returns false, and records the URL in state if either throws.
 * isBoatBrawlLegalUrl checks exact equality against the four URLs built the same way.
 */
package io.rennetec.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LegalLinks(compact: Boolean = false, color: Color = Color(0xFF082B3E)) {
  val uriHandler = LocalUriHandler.current
  // Holds the last URL whose open attempt threw; null hides the message below.
  var failedUrl by remember { mutableStateOf<String?>(null) }
  val slugs =
    buildList {
      add("Privacy policy" to "privacy-policy")
      add("Terms" to "terms")
      if (!compact) add("Support" to "support")
      if (!compact) add("Deletion info" to "delete-account")
    }
  Column {
    // Compact gives one row; otherwise four entries form two rows: privacy/terms, then
    // support/deletion.
    slugs.chunked(2).forEach { pair ->
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        pair.forEach { (label, slug) ->
          TextButton(onClick = {
            val url = "https://legal-site.example/$slug"
            try {
              if (!platformOpenLegalPage(url)) {
                uriHandler.openUri(url)
              }
              // A success after a failure clears the old message.
              failedUrl = null
            } catch (e: Exception) {
              failedUrl = url
            }
          }, modifier = Modifier.heightIn(min = 48.dp)) {
            Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
          }
        }
      }
    }
    failedUrl?.let {
      Text("Open in your browser: $it", color = color, fontSize = 14.sp)
    }
  }
}

/**
 * Whole-string comparison, so a trailing slash or query fails.
 */
fun isBoatBrawlLegalUrl(url: String) =
  listOf("privacy-policy", "terms", "delete-account", "support").any { url == "https://legal-site.example/$it" }
