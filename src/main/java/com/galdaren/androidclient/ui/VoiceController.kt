/*
 * Wraps the platform speech recognizer for dictation and a text-to-speech engine for reading
 * aloud, exposing their status as Compose state. The engine starts asynchronously in init, and
 * speak calls made before it is ready wait in pendingSpeech until the init callback replays them.
 * Listening and speaking exclude each other: listen stops playback and speak cancels the
 * recognizer. Long text is split into chunks, and only the last one, tagged final, clears speaking
 * and fires onSpeechFinished.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

class VoiceController(context: Context) {
    /**
     * Called on the main looper once the chunk tagged final finishes playing; close clears it.
     */
    var onSpeechFinished: (() -> Unit)? = null
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val listeningState = mutableStateOf(false); val listening by listeningState
    private val speakingState = mutableStateOf(false); val speaking by speakingState
    private val errorState = mutableStateOf<String?>(null); val error by errorState
    val errorMessage get() = error
    /** The last final dictation result, until the composer takes it. */
    private val transcriptState = mutableStateOf(""); val transcript by transcriptState
    /** Reading aloud works: the speech engine started. */
    private val availableState = mutableStateOf(false); val available by availableState
    private val voicesState = mutableStateOf(emptyList<VoiceChoice>()); val voices by voicesState
    private val voiceIdState = mutableStateOf<String?>(null); val voiceId by voiceIdState
    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    private var speechReady = false
    /**
     * Text and language of the latest speak call made before the engine was ready; a newer call
     * replaces it.
     */
    private var pendingSpeech: Pair<String, String>? = null

    init {
        tts = TextToSpeech(app) { status ->
            speechReady = status == TextToSpeech.SUCCESS
            availableState.value = speechReady
            // Each voice's name serves as both id and label, so setVoice matches on the same name.
            voicesState.value = tts?.voices.orEmpty().map { VoiceChoice(it.name, it.name) }.sortedBy { it.label }
            // Cleared first, then replayed once, now that speechReady is true.
            if (speechReady) pendingSpeech?.let { (text, language) -> pendingSpeech = null; speak(text, language) }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                // Progress callbacks may arrive off the main thread, so state changes are posted
                // to the main looper.
                override fun onStart(id: String?) { main.post { speakingState.value = true } }
                override fun onDone(id: String?) {
                    // Only the last chunk of an utterance ends the playback
                    if (id != "final") return
                    main.post {
                        speakingState.value = false
                        onSpeechFinished?.invoke()
                    }
                }
                @Deprecated("Platform callback") override fun onError(id: String?) { main.post { speakingState.value = false; errorState.value = "Speech playback failed" } }
            })
        }
    }

    fun listen(language: String, result: (String, Boolean) -> Unit) {
        if (!SpeechRecognizer.isRecognitionAvailable(app)) { errorState.value = "Speech recognition is not available on this device"; return }
        // Only one recognizer lives at a time, and any playback stops before dictation starts.
        stopListening(); stopSpeaking(); errorState.value = null
        val recognizer = SpeechRecognizer.createSpeechRecognizer(app)
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { listeningState.value = true }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { listeningState.value = false }
            override fun onError(error: Int) {
                listeningState.value = false
                errorState.value = when (error) {
                    // Hearing nothing or finding no match is not shown as an error, and the
                    // message is cleared.
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> null
                    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Speech recognition could not connect"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission is required"
                    else -> "Speech recognition failed ($error)"
                }
            }
            override fun onResults(results: Bundle?) {
                listeningState.value = false
                // Only the top hypothesis is passed on, flagged final; an empty or missing list
                // reports nothing.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { result(it, true) }
            }
            override fun onPartialResults(partialResults: Bundle?) { partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { result(it, false) } }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (language == "system") Locale.getDefault().toLanguageTag() else language))
        // Stored so that stopListening and the next listen can cancel and destroy it.
        listeningState.value = true; this.recognizer = recognizer
    }

    /**
     * Partial results are ignored; only a final result replaces transcript.
     */
    fun startListening(language: String) = listen(language) { text, final -> if (final) transcriptState.value = text }
    fun clearTranscript() { transcriptState.value = "" }
    fun stopListening() { recognizer?.cancel(); recognizer?.destroy(); recognizer = null; listeningState.value = false }
    fun speak(text: String, language: String) {
        stopListening()
        if (!speechReady) { pendingSpeech = text to language; return }
        val locale = if (language == "system") Locale.getDefault() else Locale.forLanguageTag(language)
        val result = tts?.setLanguage(locale) ?: TextToSpeech.LANG_NOT_SUPPORTED
        // setLanguage reports failures as negative codes, and a missing engine counts as
        // unsupported.
        if (result < 0) { errorState.value = "The selected reading language is not installed"; return }
        // A chosen voice wins over the language's default one.
        voiceId?.let(::setVoice)
        // Drop code blocks and markdown markers before reading aloud
        val spoken = text.replace(Regex("```[\\s\\S]*?```"), "")
            .replace(Regex("[*#`_]"), "")
        // After stripping, "Run `ls` **now**" reads as "Run ls now"; text that was only a code
        // block leaves nothing, and speaking is not set.
        if (spoken.isBlank()) return
        // Each chunk is one below the engine limit: with a 4000 limit, 8000 characters give chunks
        // of 3999, 3999 and 2, tagged part-0, part-1 and final.
        val chunks = spoken.chunked(TextToSpeech.getMaxSpeechInputLength() - 1)
        // The first chunk flushes anything still queued; later ones append behind it.
        chunks.forEachIndexed { index, chunk ->
            tts?.speak(chunk, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, if (index == chunks.lastIndex) "final" else "part-$index")
        }
        speakingState.value = true
    }
    /**
     * An unknown name changes nothing, neither the engine voice nor voiceId.
     */
    fun setVoice(id: String) { tts?.voices?.firstOrNull { it.name == id }?.let { tts?.voice = it; voiceIdState.value = id } }
    /**
     * Also drops deferred text so it does not play when the engine finishes starting.
     */
    fun stopSpeaking() { pendingSpeech = null; tts?.stop(); speakingState.value = false }
    /**
     * The callback is cleared first so nothing runs after closing.
     */
    fun close() { onSpeechFinished = null; stopListening(); stopSpeaking(); tts?.shutdown(); tts = null }
}

/** A speech engine voice: its id and the name shown for it. */
class VoiceChoice(val id: String, val label: String)
