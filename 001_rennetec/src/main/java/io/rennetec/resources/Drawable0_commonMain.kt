/*
 * Declares each common-main drawable as a lazily created DrawableResource extension on
 * Res.drawable, and registers all seven by name in a map the caller supplies. Each resource has a
 * single ResourceItem with an empty qualifier set, so one file serves every configuration. Its
 * path is MD, then drawable/, then the file name. Res.allDrawableResources calls the collector, so
 * map keys are the bare names, while resource ids carry a drawable: prefix.
 */
@file:OptIn(InternalResourceApi::class)

package io.rennetec.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root folder of this module's packaged resources; it is the same prefix that Res.readBytes and
 * Res.getUri prepend.
 */
private const val MD: String = "composeResources/io.rennetec.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("map_arctic_vale", Res.drawable.map_arctic_vale)
  map.put("map_beacon_bay", Res.drawable.map_beacon_bay)
  map.put("map_tropical_forest", Res.drawable.map_tropical_forest)
  map.put("menu_splash", Res.drawable.menu_splash)
  map.put("sign_in_apple", Res.drawable.sign_in_apple)
  map.put("sign_in_google", Res.drawable.sign_in_google)
  map.put("welcome_ocean", Res.drawable.welcome_ocean)
}

internal val Res.drawable.map_arctic_vale: DrawableResource by lazy {
      DrawableResource(
        "drawable:map_arctic_vale",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/map_arctic_vale.png", -1, -1),
        )
      )
    }

internal val Res.drawable.map_beacon_bay: DrawableResource by lazy {
      DrawableResource(
        "drawable:map_beacon_bay",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/map_beacon_bay.png", -1, -1),
        )
      )
    }

internal val Res.drawable.map_tropical_forest: DrawableResource by lazy {
      DrawableResource(
        "drawable:map_tropical_forest",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/map_tropical_forest.png", -1, -1),
        )
      )
    }

internal val Res.drawable.menu_splash: DrawableResource by lazy {
      DrawableResource(
        "drawable:menu_splash",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/menu_splash.png", -1, -1),
        )
      )
    }

/**
 * A vector drawable: unlike the PNG entries above, this one points to an XML file.
 */
internal val Res.drawable.sign_in_apple: DrawableResource by lazy {
      DrawableResource(
        "drawable:sign_in_apple",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/sign_in_apple.xml", -1, -1),
        )
      )
    }

internal val Res.drawable.sign_in_google: DrawableResource by lazy {
      DrawableResource(
        "drawable:sign_in_google",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/sign_in_google.xml", -1, -1),
        )
      )
    }

internal val Res.drawable.welcome_ocean: DrawableResource by lazy {
      DrawableResource(
        "drawable:welcome_ocean",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/welcome_ocean.png", -1, -1),
        )
      )
    }
