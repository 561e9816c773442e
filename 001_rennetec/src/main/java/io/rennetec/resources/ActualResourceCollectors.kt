/*
 * Builds lazily created lookup maps on Res from resource name to typed Compose resource, one map
 * per resource kind. Only the drawable map gets entries, from the common-main drawable collector.
 * The string, string-array, plural and font maps stay empty.
 */
package io.rennetec.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      var map = mutableMapOf<String, DrawableResource>()
      // Runs once, on first access; the collector adds entries in place into this map before it is
      // returned.
      _collectCommonMainDrawable0Resources(map)
      map
    }

internal val Res.allStringResources: Map<String, StringResource> by lazy {
      var map = mutableMapOf<String, StringResource>()
      map
    }

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      var map = mutableMapOf<String, StringArrayResource>()
      map
    }

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      var map = mutableMapOf<String, PluralStringResource>()
      map
    }

internal val Res.allFontResources: Map<String, FontResource> by lazy {
      var map = mutableMapOf<String, FontResource>()
      map
    }
