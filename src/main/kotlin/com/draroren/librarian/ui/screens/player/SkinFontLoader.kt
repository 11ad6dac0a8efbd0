/*
 * Turns a font spec string into a Compose FontFamily, falling back to FontFamily.Default whenever
 * a step fails. The part of the spec before the first colon is matched case-insensitively:
 * "system:" specs and specs with no known prefix resolve at once through FontMapping. "custom:",
 * "skin:" and "google:" specs load in a coroutine, so the font shows as Default until loading
 * finishes. Skin-bundled fonts are read from files under a skin's install path. Google Fonts are
 * looked up in memory, then in GoogleFontDiskCache, then fetched over HTTP, and successful results
 * are stored in the process-wide maps declared below.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.FontDefinition
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.ui.util.GoogleFontDiskCache
import com.draroren.librarian.ui.util.fontFamilyFromBytes
import com.draroren.librarian.ui.util.readFileBytes
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

// Parsed skin-bundled fonts, keyed by resolved font path.
val skinFontCache = mutableMapOf<String, FontFamily>()

// Parsed Google Fonts, keyed by trimmed family name.
val googleFontCache = mutableMapOf<String, FontFamily>()

/**
 * Sent as the User-Agent header on the Google Fonts CSS request.
 */
private const val LEGACY_UA =
    "Mozilla/5.0 (Macintosh; U; Mac OS X 10_5_8; en-US) AppleWebKit/533.19.4 (KHTML, like Gecko) Version/5.0.3 Safari/533.19.4"

/**
 * Group 1 is the raw text between the parentheses of the first url(...) match; any quotes around
 * it stay in place.
 */
private val fontUrlRegex = Regex("url\\(([^)]+)\\)")

@Composable
fun rememberSkinFontFamily(
    fontFamily: String?,
    fonts: List<FontDefinition>,
    skinInstallPath: String?,
    httpClient: HttpClient,
    skinManager: SkinManager? = null,
    skinStorage: SkinStorage? = null,
    zipUtils: ZipUtils? = null,
): FontFamily {
    if (fontFamily == null) return FontFamily.Default
    // Only the prefix test uses the lowercased copy; the name itself is taken from the original
    // string, so "Google:Roboto" loads "Roboto".
    val trimmed = fontFamily.lowercase()
    if (trimmed.startsWith("system:")) {
        // Only the first colon is cut, so "system:a:b" looks up "a:b".
        val name = fontFamily.substringAfter(':')
        return FontMapping.getFontFamily(name)
    }
    if (!trimmed.startsWith("custom:") && !trimmed.startsWith("skin:") && !trimmed.startsWith("google:")) {
        return FontMapping.getFontFamily(fontFamily)
    }

    // The lambda is remembered against every input, so it only gets a new identity when an input
    // changes. Because it is also a produceState key, a changed identity cancels the running load
    // and starts a new one.
    val loader = remember<suspend ProduceStateScope<FontFamily>.() -> Unit>(
        fontFamily, trimmed, fonts, skinInstallPath, httpClient, skinManager, skinStorage, zipUtils,
    ) {
        {
            value =
                when {
                    trimmed.startsWith("custom:") -> {
                        val idOrFamily =
                            fontFamily
                                .substringAfter(':')
                        loadSkinBundledFont(idOrFamily, fonts, skinInstallPath)
                    }
                    trimmed.startsWith("skin:") -> {
                        val skinFontSpec =
                            fontFamily
                                .substringAfter(':')
                        // For "skin:mySkin:title", the spec passed on is "mySkin:title".
                        loadCrossSkinBundledFont(skinFontSpec, skinManager, skinStorage, zipUtils)
                    }
                    trimmed.startsWith("google:") -> {
                        val familyName =
                            fontFamily
                                .substringAfter(':')
                        loadGoogleFont(familyName, httpClient)
                    }
                    else -> FontFamily.Default
                }
        }
    }

    // The initial Default is what the first compositions render while the loader runs.
    return produceState(
        FontFamily.Default,
        fontFamily,
        skinInstallPath,
        loader,
    ).value
}

suspend fun loadSkinBundledFont(
    idOrFamily: String,
    fonts: List<FontDefinition>,
    skinInstallPath: String?,
): FontFamily {
    // Returns Default when the install path is null, even for a font whose path starts with
    // "http".
    if (skinInstallPath == null) return FontFamily.Default
    // The first definition in list order whose id or family equals the argument wins.
    val fontDef =
        fonts.find { f ->
            f.id == idOrFamily ||
                f.family == idOrFamily
        } ?: return FontFamily.Default

    val pathToLoad =
        if (fontDef.path.startsWith("http")) {
            fontDef.path
        } else {
            "$skinInstallPath/${fontDef.path}"
        }
    // Only fonts that parsed are cached, so a missing or broken file is read again on every call.
    skinFontCache[pathToLoad]?.let { return it }

    // The file read runs on Dispatchers.Default rather than on the calling thread.
    val data = withContext(Dispatchers.Default) { readFileBytes(pathToLoad) }
    if (data == null) {
        Napier.w("rememberSkinFontFamily: could not read bundled font at $pathToLoad", tag = "SkinFontLoader")
        return FontFamily.Default
    }
    // The bytes are registered as a single face with normal weight and normal style.
    val fontFamilyValue = fontFamilyFromBytes(pathToLoad, data, FontWeight.Normal, FontStyle.Normal) ?: run {
        Napier.w("rememberSkinFontFamily: failed to parse bundled font at $pathToLoad", tag = "SkinFontLoader")
        return FontFamily.Default
    }
    skinFontCache[pathToLoad] = fontFamilyValue
    return fontFamilyValue
}

// Cross-skin font loading: resolve the target skin by ID and load its bundled font.
// Spec format: "skinId:fontId"
private suspend fun loadCrossSkinBundledFont(
    targetSpec: String,
    skinManager: SkinManager?,
    skinStorage: SkinStorage?,
    zipUtils: ZipUtils?,
): FontFamily {
    // With limit 2, "mySkin:bold:x" splits into "mySkin" and "bold:x"; a spec with no colon gives
    // one part and falls back to Default.
    val parts = targetSpec.split(':', limit = 2)
    if (parts.size < 2) return FontFamily.Default
    val targetSkinId = parts[0]
    val fontId = parts[1]

    val targetSkin = findSkinById(targetSkinId, skinManager, skinStorage, zipUtils) ?: return FontFamily.Default
    val targetFonts = targetSkin.manifest.fonts
    val targetInstallPath = targetSkin.installPath

    // Reuses the same-skin loader with the target skin's manifest fonts, so results also land in
    // skinFontCache.
    return loadSkinBundledFont(fontId, targetFonts, targetInstallPath)
}

// Find a skin (built-in or user-installed) by its skin ID.
suspend fun findSkinById(
    skinId: String,
    skinManager: SkinManager?,
    skinStorage: SkinStorage?,
    zipUtils: ZipUtils?,
): InstalledSkin? {
    val key = BuiltInSkins.builtInKeyFromSkinId(skinId)
    // A built-in skin is checked only when the ID maps to a built-in key and both storage and zip
    // helpers are supplied; otherwise the lookup falls through to installed skins.
    if (key != null && skinStorage != null && zipUtils != null) {
        BuiltInSkins.getSingleBuiltInSkin(key, skinStorage, zipUtils)?.let { return it }
    }

    if (skinManager == null) return null
    // Waits for the first emission of installedSkins and searches that snapshot only; later
    // changes to the list are not seen.
    return skinManager.installedSkins
        .first()
        .find { it.id == skinId }
}

/**
 * Maps every failure reason to FontFamily.Default.
 */
suspend fun loadGoogleFont(
    familyName: String,
    httpClient: HttpClient,
): FontFamily = when (val result = loadGoogleFontWithStatus(familyName, httpClient)) {
    is GoogleFontLoadResult.Success -> result.family
    is GoogleFontLoadResult.Failure -> FontFamily.Default
}

suspend fun loadGoogleFontWithStatus(
    familyName: String,
    httpClient: HttpClient,
): GoogleFontLoadResult {
    // The trimmed name is both the cache key and the query value, so " Roboto " and "Roboto" share
    // one entry.
    val normalizedName = familyName.trim()
    if (normalizedName.isEmpty()) {
        return GoogleFontLoadResult.Failure(GoogleFontLoadFailureReason.EMPTY_NAME)
    }

    googleFontCache[normalizedName]?.let { return GoogleFontLoadResult.Success(it) }

    // Disk cache before fetching from network.
    val cachedBytes = GoogleFontDiskCache.get(normalizedName)
    // If the disk copy is empty or does not parse, the code falls through to a fresh network
    // fetch.
    if (cachedBytes != null && cachedBytes.isNotEmpty()) {
        fontFamilyFromBytes(normalizedName, cachedBytes, FontWeight.Normal, FontStyle.Normal)?.let { family ->
            googleFontCache[normalizedName] = family
            return GoogleFontLoadResult.Success(family)
        }
    }

    return try {
        // Google Fonts, or the host set by the `librarian.googleFontsBaseUrl` system property (e.g. a local stand-in).
        val cssUrl = (System.getProperty("librarian.googleFontsBaseUrl")?.trimEnd('/') ?: "https://fonts.googleapis.com") + "/css2"
        // Legacy Safari UA gets Google to serve TTF instead of WOFF2.
        val css = httpClient.get(cssUrl) {
            parameter("family", normalizedName)
            parameter("display", "swap")
            header("User-Agent", LEGACY_UA)
        }.bodyAsText()
        // Only the first font URL in the stylesheet is downloaded.
        val fontUrl = fontUrlRegex.find(css)?.groupValues?.get(1)
        if (fontUrl == null) {
            Napier.w("rememberSkinFontFamily: no font URL in Google Fonts CSS for '$normalizedName'", tag = "SkinFontLoader")
            GoogleFontLoadResult.Failure(GoogleFontLoadFailureReason.NOT_FOUND)
        } else {
            val bytes = httpClient.get(fontUrl).body<ByteArray>()
            val family = fontFamilyFromBytes(normalizedName, bytes, FontWeight.Normal, FontStyle.Normal)
            if (family == null) {
                GoogleFontLoadResult.Failure(GoogleFontLoadFailureReason.PARSE_ERROR)
            } else {
                // The downloaded bytes go to the disk cache only after they have parsed, so
                // unusable data is never written there.
                GoogleFontDiskCache.put(normalizedName, bytes)
                googleFontCache[normalizedName] = family
                GoogleFontLoadResult.Success(family)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled load, such as produceState restarting, is not turned into a
        // NETWORK_ERROR result.
        throw e
    } catch (e: Exception) {
        // Every other exception thrown while fetching or parsing is reported as NETWORK_ERROR.
        Napier.w("rememberSkinFontFamily: failed to load Google Font '$normalizedName'", e, "SkinFontLoader")
        GoogleFontLoadResult.Failure(GoogleFontLoadFailureReason.NETWORK_ERROR)
    }
}
