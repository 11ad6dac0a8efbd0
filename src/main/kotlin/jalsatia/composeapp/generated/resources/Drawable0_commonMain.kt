/*
 * Declares twenty-four drawable resources as lazily built extension properties on Res.drawable,
 * each wrapping one file path with an empty qualifier set. A property builds its DrawableResource
 * on first read and returns that same instance on every later read.
 * _collectCommonMainDrawable0Resources reads every property and stores each one in a
 * caller-supplied map under its bare name, so a string-keyed lookup and direct property access
 * reach the same object. The paths share the MD prefix, and the properties and the collector can
 * be used in any order.
 */
package jalsatia.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1978700109)
public val Res.drawable.backend_audiobookshelf: DrawableResource by lazy {
  // One ResourceItem with an empty qualifier set is the only variant, so the same file serves
  // every locale, theme and density. The two -1 values are the offset and size arguments; here
  // they select the whole file rather than a byte range. The path expands to
  // "composeResources/jalsatia.composeapp.generated.resources/drawable/backend_audiobookshelf.xml".
  // The id keeps the "drawable:" prefix, while the lookup key in the collector below drops it.
  DrawableResource(
    "drawable:backend_audiobookshelf",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/backend_audiobookshelf.xml", -1, -1),
    )
  )
}

/**
 * Each following property repeats the pattern above, with only the name and file changed. To add a
 * drawable, copy a block, keep the id suffix, the file name and the property name in step, and add
 * a matching put in the collector below, or the new resource will be missing from the map that
 * function fills.
 */
@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1369333378)
public val Res.drawable.backend_dropbox: DrawableResource by lazy {
  DrawableResource(
    "drawable:backend_dropbox",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/backend_dropbox.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(300212482)
public val Res.drawable.backend_google_drive: DrawableResource by lazy {
  DrawableResource(
    "drawable:backend_google_drive",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/backend_google_drive.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1349935104)
public val Res.drawable.backend_plex: DrawableResource by lazy {
  DrawableResource(
    "drawable:backend_plex",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/backend_plex.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1051024030)
public val Res.drawable.demo_martian_cover: DrawableResource by lazy {
  // This is the only entry that points at a raster .png file; every other entry points at an .xml
  // file. The DrawableResource wrapper is built the same way for both, so only the extension in
  // the path differs.
  DrawableResource(
    "drawable:demo_martian_cover",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/demo_martian_cover.png", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1759452344)
public val Res.drawable.download_icon: DrawableResource by lazy {
  DrawableResource(
    "drawable:download_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/download_icon.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-453387149)
public val Res.drawable.ic_eye_closed: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_eye_closed",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_eye_closed.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1978024797)
public val Res.drawable.ic_eye_open: DrawableResource by lazy {
  DrawableResource(
    "drawable:ic_eye_open",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_eye_open.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(950116725)
public val Res.drawable.logo: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo.xml", -1, -1),
    )
  )
}

/**
 * The animated logo has a _light sibling but no _dark one here, so the unsuffixed name is the
 * counterpart of logo_animated_light.
 */
@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1563489849)
public val Res.drawable.logo_animated: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_animated",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_animated.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1066519201)
public val Res.drawable.logo_animated_light: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_animated_light",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_animated_light.xml", -1, -1),
    )
  )
}

/**
 * Dark and light versions are separate resources, each with an empty qualifier set, rather than
 * two variants of one resource selected by a theme qualifier. The caller therefore picks logo_dark
 * or logo_light itself; the resource system will not switch between them when the theme changes.
 */
@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1420372614)
public val Res.drawable.logo_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_dark.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-521756139)
public val Res.drawable.logo_horizontal_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_horizontal_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_horizontal_dark.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-924531123)
public val Res.drawable.logo_horizontal_light: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_horizontal_light",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_horizontal_light.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1466039036)
public val Res.drawable.logo_icon_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_icon_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_icon_dark.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(268449748)
public val Res.drawable.logo_icon_light: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_icon_light",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_icon_light.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(220693910)
public val Res.drawable.logo_icon_player_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_icon_player_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_icon_player_dark.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1985062870)
public val Res.drawable.logo_icon_player_light: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_icon_player_light",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_icon_player_light.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-810783720)
public val Res.drawable.logo_light: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_light",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_light.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-383973113)
public val Res.drawable.logo_player_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_player_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_player_dark.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1826937891)
public val Res.drawable.logo_player_light: DrawableResource by lazy {
  DrawableResource(
    "drawable:logo_player_light",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_player_light.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1891843802)
public val Res.drawable.placeholder_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:placeholder_dark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/placeholder_dark.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(545460454)
public val Res.drawable.placeholder_light: DrawableResource by lazy {
  DrawableResource(
    "drawable:placeholder_light",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/placeholder_light.xml", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(464928722)
public val Res.drawable.sort_icon: DrawableResource by lazy {
  DrawableResource(
    "drawable:sort_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sort_icon.xml", -1, -1),
    )
  )
}

/**
 * The function only adds to the map it is given and never clears it, so entries that were already
 * there under other keys stay. An existing entry under one of these twenty-four keys is replaced.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading each property here forces its lazy initializer, so the first call builds all
  // twenty-four DrawableResource objects at once. A second call puts the same cached instances
  // back, which leaves the map's contents unchanged.
  map.put("backend_audiobookshelf", Res.drawable.backend_audiobookshelf)
  map.put("backend_dropbox", Res.drawable.backend_dropbox)
  map.put("backend_google_drive", Res.drawable.backend_google_drive)
  map.put("backend_plex", Res.drawable.backend_plex)
  map.put("demo_martian_cover", Res.drawable.demo_martian_cover)
  map.put("download_icon", Res.drawable.download_icon)
  map.put("ic_eye_closed", Res.drawable.ic_eye_closed)
  map.put("ic_eye_open", Res.drawable.ic_eye_open)
  // Map keys are matched exactly, so "logo" does not clash with the longer logo_ names. The keys
  // omit the "drawable:" prefix used in each resource id, so a caller holding a full id must strip
  // that prefix before looking it up.
  map.put("logo", Res.drawable.logo)
  map.put("logo_animated", Res.drawable.logo_animated)
  map.put("logo_animated_light", Res.drawable.logo_animated_light)
  map.put("logo_dark", Res.drawable.logo_dark)
  map.put("logo_horizontal_dark", Res.drawable.logo_horizontal_dark)
  map.put("logo_horizontal_light", Res.drawable.logo_horizontal_light)
  map.put("logo_icon_dark", Res.drawable.logo_icon_dark)
  map.put("logo_icon_light", Res.drawable.logo_icon_light)
  map.put("logo_icon_player_dark", Res.drawable.logo_icon_player_dark)
  map.put("logo_icon_player_light", Res.drawable.logo_icon_player_light)
  map.put("logo_light", Res.drawable.logo_light)
  map.put("logo_player_dark", Res.drawable.logo_player_dark)
  map.put("logo_player_light", Res.drawable.logo_player_light)
  map.put("placeholder_dark", Res.drawable.placeholder_dark)
  map.put("placeholder_light", Res.drawable.placeholder_light)
  map.put("sort_icon", Res.drawable.sort_icon)
}

/**
 * Because the constant is private, only the path templates in this file use it. It ends with a
 * slash, so a joined path such as "drawable/logo.xml" needs no separator of its own. Changing this
 * one value moves every path declared here at once.
 */
@OptIn(InternalResourceApi::class)
private const val MD: String = "composeResources/jalsatia.composeapp.generated.resources/"
