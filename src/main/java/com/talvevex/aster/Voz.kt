/*
 * Wraps the platform text-to-speech engine and speech recognizer for one activity. The speech
 * engine starts up asynchronously when the object is built, so hablar does nothing until its
 * success callback has run. escuchar stops any reading, swaps in a fresh recognizer and sends
 * either the recognized text or a Spanish error message to resultado. cerrar releases both
 * engines.
 */
package com.talvevex.aster

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.ComponentActivity

/** Toda la parte de voz de Aster: leer las respuestas y oírte hablar. */
class Voz(
    private val act: ComponentActivity,
    private val resultado: (lo_que_se_dijo: String, error: String?) -> Unit,
) {
    /**
     * Nullable because cerrar clears it.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set only when initialization succeeds, so a failed engine leaves hablar as a permanent
     * no-op.
     */
    private var ttsListo = false
    private var reconocedor: SpeechRecognizer? = null

    /** Dispara cuando Aster termina de leer un texto en voz alta (o falla al hacerlo). */
    var alTerminar: () -> Unit = {}

    /** Dispara cuando el micro ya está escuchando. */
    var alEmpezarEscucha: () -> Unit = {}

    init {
        // This callback runs later, once the engine finishes starting; the constructor returns
        // before that happens.
        tts = TextToSpeech(act) { estado ->
            if (estado == TextToSpeech.SUCCESS) {
                tts?.language = MainActivity.ESPANOL
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    // Both finishing and failing call alTerminar, so the caller can carry on
                    // either way.
                    override fun onDone(id: String?) = alTerminar()
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) = alTerminar()
                })
                // Marked ready only after the language and listener are in place.
                ttsListo = true
            }
        }
    }

    fun hablar(texto: String) {
        if (!ttsListo) return
        // Every utterance needs an id for progress callbacks to fire; nanoTime makes each one
        // distinct.
        val id = "aster-${System.nanoTime()}"
        // QUEUE_FLUSH cuts off whatever is still being read, so only the latest text is heard.
        tts?.speak(texto, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    fun callar() {
        tts?.stop()
    }

    fun puedeDictar(): Boolean = SpeechRecognizer.isRecognitionAvailable(act)

    /** Arranca el dictado por voz. Devuelve en [resultado] texto o mensaje de error. */
    fun escuchar() {
        // Errors come back through resultado with empty text, the same path used for recognizer
        // failures.
        if (!puedeDictar()) {
            resultado("", "Este teléfono no tiene reconocimiento de voz")
            return
        }
        // Reading stops first so it doesn't overlap with listening.
        callar()
        // Only one recognizer exists at a time; the previous one is destroyed before it is
        // replaced.
        reconocedor?.destroy()
        reconocedor = SpeechRecognizer.createSpeechRecognizer(act).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(p: Bundle?) = alEmpezarEscucha()
                override fun onResults(b: Bundle) {
                    // A missing or empty list becomes an empty string, which is reported as not
                    // understood.
                    val t = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull().orEmpty()
                    if (t.isBlank()) resultado("", "No te he entendido")
                    else resultado(t, null)
                }
                override fun onError(code: Int) {
                    // Error codes not listed here, such as a busy recognizer, fall through to the
                    // generic microphone message.
                    val msg = when (code) {
                        SpeechRecognizer.ERROR_NO_MATCH,
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No te he entendido"
                        SpeechRecognizer.ERROR_NETWORK,
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Sin conexión para reconocer la voz"
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Permiso de micrófono denegado"
                        else -> "No se pudo usar el micrófono"
                    }
                    resultado("", msg)
                }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(v: Float) {}
                override fun onBufferReceived(b: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(b: Bundle?) {}
                override fun onEvent(t: Int, b: Bundle?) {}
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
                // One result is enough because only the first is used.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            startListening(intent)
        }
    }

    /**
     * After this call, hablar and callar do nothing, because both engines are null.
     */
    fun cerrar() {
        reconocedor?.destroy()
        reconocedor = null
        tts?.shutdown()
        tts = null
    }
}
