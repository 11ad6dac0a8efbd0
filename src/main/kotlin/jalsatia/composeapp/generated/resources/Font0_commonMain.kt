/*
 * Declares lazily built FontResource extension properties on Res.font, one per bundled poppins_
 * font file, each with one ResourceItem whose path joins the MD prefix to font/<name>.ttf and
 * whose qualifier set is empty. _collectCommonMainFont0Resources reads every one of those
 * properties and registers it in a caller-supplied map under its short name.
 */
package jalsatia.composeapp.generated.resources

import kotlin.OptIn
import kotlin.String
import kotlin.collections.MutableMap
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * The lazy delegate builds the FontResource on first read and returns that same instance
 * afterwards. The empty qualifier set makes this single file the only variant of the resource.
 */
@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1083607674)
public val Res.font.poppins_black: FontResource by lazy {
  FontResource(
    "font:poppins_black",
    setOf(
      ResourceItem(setOf(), "${MD}font/poppins_black.ttf", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1083607674)
public val Res.font.poppins_bold: FontResource by lazy {
  FontResource(
    "font:poppins_bold",
    setOf(
      ResourceItem(setOf(), "${MD}font/poppins_bold.ttf", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1083607674)
public val Res.font.poppins_extra_bold: FontResource by lazy {
  FontResource(
    "font:poppins_extra_bold",
    setOf(
      ResourceItem(setOf(), "${MD}font/poppins_extra_bold.ttf", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-608748351)
public val Res.font.poppins_italic: FontResource by lazy {
  FontResource(
    "font:poppins_italic",
    setOf(
      ResourceItem(setOf(), "${MD}font/poppins_italic.ttf", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(2031346829)
public val Res.font.poppins_light: FontResource by lazy {
  FontResource(
    "font:poppins_light",
    setOf(
      ResourceItem(setOf(), "${MD}font/poppins_light.ttf", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1287741649)
public val Res.font.poppins_medium: FontResource by lazy {
  FontResource(
    "font:poppins_medium",
    setOf(
      ResourceItem(setOf(), "${MD}font/poppins_medium.ttf", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1287741649)
public val Res.font.poppins_regular: FontResource by lazy {
  FontResource(
    "font:poppins_regular",
    setOf(
      ResourceItem(setOf(), "${MD}font/poppins_regular.ttf", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(2031346829)
public val Res.font.poppins_thin: FontResource by lazy {
  FontResource(
    "font:poppins_thin",
    setOf(
      ResourceItem(setOf(), "${MD}font/poppins_thin.ttf", -1, -1),
    )
  )
}

/**
 * The keys are the property names without the "font:" prefix used in the resource ids, so
 * "poppins_black" maps to the resource with id "font:poppins_black". Reading each property here
 * forces its lazy initialisation. MutableMap.put replaces any entry already stored under the same
 * key.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("poppins_black", Res.font.poppins_black)
  map.put("poppins_bold", Res.font.poppins_bold)
  map.put("poppins_extra_bold", Res.font.poppins_extra_bold)
  map.put("poppins_italic", Res.font.poppins_italic)
  map.put("poppins_light", Res.font.poppins_light)
  map.put("poppins_medium", Res.font.poppins_medium)
  map.put("poppins_regular", Res.font.poppins_regular)
  map.put("poppins_thin", Res.font.poppins_thin)
}

/**
 * The prefix is shared by every font path in this file. Because it is private, Res.kt declares its
 * own copy with the same text.
 */
@OptIn(InternalResourceApi::class)
private const val MD: String = "composeResources/jalsatia.composeapp.generated.resources/"
