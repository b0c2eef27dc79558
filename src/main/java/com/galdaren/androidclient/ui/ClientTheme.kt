/*
 * Lists the selectable languages, holds the composition locals for strings and accent color, and
 * provides translation helpers together with the theme composable. ClientTheme picks dark or light
 * mode from the preferences and builds a Material color scheme around the accent's primary color.
 * It then provides the strings, accent, layout direction and scaled density to its content. The tr
 * helpers read LocalStrings, so they only work inside ClientTheme.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * The insertion order is kept, which puts "system" first. fromCode relies on that for its
 * fallback, and resolveLanguage and variants use the keys as the set of known codes.
 */
val languages = linkedMapOf(
    "system" to "Phone language",
    "en" to "English",
    "cs" to "Čeština",
    "es" to "Español",
    "fr" to "Français",
    "de" to "Deutsch",
    "it" to "Italiano",
    "pt-BR" to "Português",
    "nl" to "Nederlands",
    "pl" to "Polski",
    "uk" to "Українська",
    "ru" to "Русский",
    "tr" to "Türkçe",
    "ar" to "العربية",
    "he" to "עברית",
    "zh-Hans" to "简体中文",
    "zh-Hant" to "繁體中文",
    "ja" to "日本語",
    "ko" to "한국어",
    "hi" to "हिन्दी",
    "id" to "Bahasa Indonesia",
    "vi" to "Tiếng Việt",
    "th" to "ไทย",
    "ms" to "Bahasa Melayu",
    "fil" to "Filipino",
    "ro" to "Română",
    "hu" to "Magyar",
    "el" to "Ελληνικά",
    "sv" to "Svenska",
    "da" to "Dansk",
    "fi" to "Suomi",
)

/** One entry of [languages]; [raw] is the stored code. */
class ClientLanguage(val raw: String, val label: String) {
    val code get() = raw
    companion object {
        /** An unknown code gives the first entry, the phone language. */
        fun fromCode(code: String) = CLIENT_LANGUAGES.firstOrNull { it.code == code } ?: CLIENT_LANGUAGES.first()
    }
}

/**
 * Built from languages, which must already be initialized, so it has to stay below that map in
 * this file.
 */
val CLIENT_LANGUAGES = languages.map { (code, label) -> ClientLanguage(code, label) }

/**
 * With no provider, the default throws, so any tr call outside ClientTheme fails with
 * "ClientStrings missing".
 */
val LocalStrings = staticCompositionLocalOf<ClientStrings> { error("ClientStrings missing") }
val LocalAppColor = staticCompositionLocalOf { AppColor.Default }

@Composable
fun tr(key: String): String = LocalStrings.current(key)

/**
 * The JVM name keeps this extension from clashing with tr(key), whose compiled signature would
 * otherwise be the same.
 */
@Composable
@JvmName("trText")
fun String.tr(): String = tr(this)

/** Each "{name}" in the text is replaced by its argument. */
@Composable
fun tr(key: String, args: Map<String, Any>): String = args.entries.fold(tr(key)) { text, (name, value) -> text.replace("{$name}", value.toString()) }

// Custom accents in dark mode use black content; everything else uses white.
fun appAccentContentColor(color: AppColor, dark: Boolean): Color =
    if (color != AppColor.Default && dark) Color.Black else Color.White

@Composable
fun ClientTheme(
    preferences: ClientPreferences,
    context: Context,
    content: @Composable () -> Unit,
) {
    // Appearance mode 2 is light and 3 dark; any other mode follows the system setting.
    val dark = when (preferences.appearanceMode) { 2 -> false; 3 -> true; else -> isSystemInDarkTheme() }
    val accent = preferences.color
    // Default uses its own fixed pair of colors for each mode. Black flips to white in dark mode
    // so it stands out against the dark background. Any other accent supplies its own foreground
    // for the mode.
    val primary = when {
        accent == AppColor.Default -> if (dark) Color(0xff0a84ff) else Color(0xff007aff)
        accent == AppColor.Black -> if (dark) Color.White else Color.Black
        else -> accent.foreground(dark)
    }
    // For example, a Black accent in dark mode gets a white primary, and its content color becomes
    // black.
    val onPrimary = appAccentContentColor(accent, dark)
    val colors = if (dark) darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        background = Color(0xff000000),
        onBackground = Color.White,
        surface = Color(0xff1c1c1e),
        onSurface = Color.White,
        surfaceVariant = Color(0xff2c2c2e),
        onSurfaceVariant = Color(0xffaaaaaf),
        outlineVariant = Color(0xff38383a),
    ) else lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        background = Color(0xfff2f2f7),
        onBackground = Color.Black,
        surface = Color.White,
        onSurface = Color.Black,
        surfaceVariant = Color(0xfff2f2f7),
        onSurfaceVariant = Color(0xff6c6c70),
        outlineVariant = Color(0xffe5e5ea),
    )
    // The strings are rebuilt, and their catalogs reread, only when the language preference
    // changes. Other recompositions reuse the same instance.
    val strings = remember(preferences.language) { ClientStrings(context, preferences.language) }
    // Layout direction follows the resolved code. For example, a "system" setting on a phone whose
    // locale reports "iw" resolves to "he", which gives right-to-left layout.
    CompositionLocalProvider(
        LocalStrings provides strings,
        LocalAppColor provides accent,
        LocalLayoutDirection provides if (strings.code in setOf("ar", "he")) LayoutDirection.Rtl else LayoutDirection.Ltr,
        // Large text scales every font by a fifth on top of the system's font scale.
        LocalDensity provides LocalDensity.current.let { Density(it.density, it.fontScale * if (preferences.largeText) 1.2f else 1f) },
    ) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
