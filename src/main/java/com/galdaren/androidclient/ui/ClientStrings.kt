/*
 * Loads JSON string catalogs from the app's assets and turns keys into display text, falling back
 * from the chosen language to English and then to the key itself. The constructor resolves the
 * language code ("system" goes through resolveLanguage with the phone locale), then loads that
 * catalog, English and an alias table. Every catalog is cached per instance, so each file is read
 * at most once. A missing or unparsable file becomes an empty catalog rather than an error.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import org.json.JSONObject

class ClientStrings(private val context: Context, language: String) {
    val code: String = if (language == "system") resolveLanguage(Locale.getDefault()) else language
    /**
     * This must stay declared above strings, english and aliases, because their initializers call
     * catalog, which reads this map.
     */
    private val catalogs = mutableMapOf<String, JSONObject>()
    private val strings = catalog(code)
    private val english = if (code == "en") strings else catalog("en")
    private val aliases = catalog("aliases")

    private fun catalog(name: String): JSONObject = catalogs.getOrPut(name) {
        runCatching {
            context.assets.open("localizations/$name.json").bufferedReader().use { JSONObject(it.readText()) }
        }.getOrDefault(JSONObject())
    }

    operator fun invoke(key: String): String {
        // A key that English lacks is swapped for its alias, or kept as is if it has none. For
        // example, if aliases maps "x" to "y" and English has no "x", the lookup uses "y".
        val source = if (english.has(key)) key else aliases.optString(key, key)
        return strings.optString(source).ifEmpty { english.optString(source, key) }
    }

    /**
     * Collects the distinct non-empty translations of a key across the given languages, by default
     * every language except "system".
     */
    fun variants(key: String, codes: Iterable<String> = languages.keys.filterNot { it == "system" }): Set<String> =
        codes.mapNotNull { catalog(it).optString(key).ifEmpty { null } }.toSet()

    companion object {
        fun resolveLanguage(locale: Locale): String = when {
            locale.language == "zh" -> {
                val traditional = locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")
                if (traditional) "zh-Hant" else "zh-Hans"
            }
            locale.language == "pt" -> "pt-BR"
            // Android names Hebrew and Indonesian by their legacy codes (iw, in); the language tag carries the current ones.
            locale.language in setOf("iw", "in") -> locale.toLanguageTag().substringBefore('-')
            locale.language in languages -> locale.language
            else -> "en"
        }
    }
}
