/*
 * Keeps appearance, voice and draft settings in a private SharedPreferences file and mirrors most
 * of them as Compose state so the UI recomposes on change. State is loaded once at construction.
 * Each setter updates state first and then queues an asynchronous apply, so readers see the new
 * value at once. The appearance mode also drives a dark-theme StateFlow. Drafts, draft file lists
 * and the input identifier are read straight from the store on each call.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

/** Client-local appearance preferences. */
class ClientPreferences(context: Context) {
    private val store: SharedPreferences =
        context.getSharedPreferences("client_appearance", Context.MODE_PRIVATE)

    var language by mutableStateOf(store.getString("language", "system")!!); private set
    /**
     * A missing or unknown stored colour name falls back to AppColor.Default.
     */
    var color by mutableStateOf(
        AppColor.entries.firstOrNull { it.wireName == store.getString("color", "default") }
            ?: AppColor.Default
    ); private set
    var dictationLanguage by mutableStateOf(store.getString("dictation", "system")!!); private set
    var readingLanguage by mutableStateOf(store.getString("reading", "system")!!); private set

    /** Sound choice. */
    var sound by mutableStateOf(store.getString("sound", "default")!!); private set

    /** Read replies aloud. */
    var readReplies by mutableStateOf(store.getBoolean("read_replies", false)); private set

    /** Handsfree delay setting. */
    var handsfreeDelay by mutableStateOf(store.getInt("handsfree_delay", 0)); private set

    /** 1 follows the system, 2 is light, 3 is dark. */
    private val appearance = mutableStateOf(store.getInt("appearance_mode", 1))
    val appearanceMode by appearance
    /**
     * Only mode 3 counts as dark, so mode 1 (follow the system) gives false here whatever the
     * system theme is.
     */
    private val darkTheme = MutableStateFlow(appearanceMode == 3)
    val isDarkTheme: StateFlow<Boolean> = darkTheme
    private val largeTextState = mutableStateOf(store.getBoolean("large_text", false))
    val largeText by largeTextState
    private val speakerOption = mutableStateOf(store.getBoolean("show_speaker_option", false))
    val showSpeakerOption by speakerOption
    /** Chosen microphone; null uses the default input. */
    val conversationInputIdentifier: String? get() = store.getString("conversation_input", null)
    /**
     * Derived from language on every read, so it follows language() and setClientLanguage()
     * without separate storage.
     */
    val clientLanguage get() = ClientLanguage.fromCode(language)

    /**
     * These functions share names with their properties; each one assigns the private-set property
     * and then persists it under the same key the constructor reads.
     */
    fun language(value: String) { language = value; store.edit().putString("language", value).apply() }
    fun color(value: AppColor) { color = value; store.edit().putString("color", value.wireName).apply() }
    fun dictation(value: String) { dictationLanguage = value; store.edit().putString("dictation", value).apply() }
    fun reading(value: String) { readingLanguage = value; store.edit().putString("reading", value).apply() }
    fun sound(value: String) { sound = value; store.edit().putString("sound", value).apply() }
    fun readReplies(value: Boolean) { readReplies = value; store.edit().putBoolean("read_replies", value).apply() }
    fun delay(value: Int) { handsfreeDelay = value; store.edit().putInt("handsfree_delay", value).apply() }
    /** The composer's read-aloud toggle: the same setting as [readReplies]. */
    var autoSpeak: Boolean get() = readReplies; set(value) = readReplies(value)
    /** A chat can take messages: the main chat (null) or a project with an id. */
    fun isConfigured(session: String?) = session == null || session.isNotBlank()
    fun updateLanguage(value: String) = language(value)
    fun setClientLanguage(value: ClientLanguage) = language(value.code)
    /**
     * Keeps three copies in step: the Compose state, the dark flow and the stored int. For
     * example, 3 sets dark to true and 1 sets it to false.
     */
    fun setAppearanceMode(value: Int) { appearance.value = value; darkTheme.value = value == 3; store.edit().putInt("appearance_mode", value).apply() }
    /**
     * Turning dark off chooses light (2), not follow-the-system (1).
     */
    fun setDarkTheme(value: Boolean) = setAppearanceMode(if (value) 3 else 2)
    fun setLargeText(value: Boolean) { largeTextState.value = value; store.edit().putBoolean("large_text", value).apply() }
    fun setShowSpeakerOption(value: Boolean) { speakerOption.value = value; store.edit().putBoolean("show_speaker_option", value).apply() }

    /** Per-session draft text; a null session uses the "chat" key.
     *  Persisted, so it survives process recreation.*/
    fun draft(session: String?): String =
        store.getString("draft_${session ?: "chat"}", "") ?: ""

    /**
     * apply() writes to disk later, but SharedPreferences updates its memory at once, so
     * draft(session) returns the new text immediately.
     */
    fun draft(session: String?, value: String) {
        store.edit().putString("draft_${session ?: "chat"}", value).apply()
    }

    /** Saved draft file list, stored as a JSON array; empty if unreadable.*/
    fun draftFiles(session: String?): List<String> = runCatching {
        // Malformed JSON makes JSONArray throw, and runCatching turns that into an empty list.
        val arr = JSONArray(store.getString("draft_files_${session ?: "chat"}", "[]"))
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrDefault(emptyList())

    fun draftFiles(session: String?, values: List<String>) {
        store.edit().putString("draft_files_${session ?: "chat"}", JSONArray(values).toString()).apply()
    }

    /** Forget every saved draft (message and files).*/
    fun clearDrafts() {
        // A single editor collects every removal so they commit together. The "draft_" prefix also
        // matches the "draft_files_" keys, so file lists are cleared as well.
        val editor = store.edit()
        (store.all.keys.filter { it.startsWith("draft_") }).forEach { editor.remove(it) }
        editor.apply()
    }
}
