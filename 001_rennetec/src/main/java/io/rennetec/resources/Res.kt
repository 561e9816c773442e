/*
 * Resolves paths relative to the module's resource root before calling the Compose resource
 * loader. The empty nested objects are receivers for the per-kind extension properties.
 */
package io.rennetec.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/io.rennetec.resources/" + path)

  fun getUri(path: String): String = getResourceUri("composeResources/io.rennetec.resources/" + path)

  object drawable

  object string

  object array

  object plurals

  object font
}
