/*
 * Tests speech output and dictation through the Aster interface, with Robolectric's TextToSpeech
 * and SpeechRecognizer shadows playing the engines' callbacks. Each assertion about the page reads
 * the last JavaScript the WebView evaluated, in the window.aster && window.aster.name(args) form
 * that MainActivity builds. The TextToSpeech engine that the activity created during setup is
 * captured before any call.
 */
package com.talvevex.aster

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VozTest {
  private val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val web = shadowOf(shadowOf(controlador.get()).contentView as WebView)
  private val aster = web.getJavascriptInterface("Aster") as MainActivity.Pagina
  /**
   * The last engine created, which is the one Voz built in onCreate.
   */
  private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

  private fun reconocedor() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  /**
   * Registers a recognition service so that dictation counts as available; without one, escuchar
   * reports that the phone has no speech recognition.
   */
  private fun conReconocimiento() {
    val servicio = ResolveInfo().apply {
      serviceInfo = ServiceInfo().apply { packageName = "voz.example"; name = "Reconocedor" }
    }
    shadowOf(controlador.get().packageManager)
      .addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), servicio)
  }

  private fun resultados(texto: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(texto))
  }

  @Test
  fun leeEnVozAltaYCalla() {
    // Plays a successful init; text sent before this point is dropped, as
    // laVozSoloHablaMientrasEstaLista shows.
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    aster.hablar("Hola, soy Aster")
    assertEquals("Hola, soy Aster", tts.lastSpokenText)
    // With QUEUE_FLUSH, a new text replaces whatever is being spoken.
    assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
    assertEquals(MainActivity.ESPANOL, tts.currentLanguage)
    aster.callar()
    assertTrue(tts.isStopped)
    // The end of an utterance reaches the page through alTerminar.
    tts.utteranceProgressListener.onDone("aster-1")
    assertEquals("window.aster && window.aster.alTerminar()", web.lastEvaluatedJavascript)
  }

  @Test
  fun dictaTrasPedirElMicrofono() {
    conReconocimiento()
    aster.escuchar()
    val pedido = shadowOf(controlador.get()).lastRequestedPermission
    assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), pedido.requestedPermissions)
    shadowOf(controlador.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Answers the request as granted; the stored callback then starts listening.
    controlador.get().onRequestPermissionsResult(
      pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
    )
    val intent = reconocedor().lastRecognizerIntent
    assertEquals("es-ES", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    assertEquals(
      RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
      intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL)
    )
    // Only the best result is asked for.
    assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))
    reconocedor().triggerOnReadyForSpeech(Bundle())
    assertEquals("window.aster && window.aster.alEmpezarEscucha()", web.lastEvaluatedJavascript)
    // Quotes and line breaks stay inside the JavaScript string.
    reconocedor().triggerOnResults(resultados("di \"hola\"\ny ya"))
    // On success the error argument is passed as a JavaScript null.
    assertEquals(
      "window.aster && window.aster.resultado(\"di \\\"hola\\\"\\ny ya\",null)",
      web.lastEvaluatedJavascript
    )
  }

  @Test
  fun losFallosDelDictadoLleganALaPagina() {
    // On failure the text is an empty string and the message comes as the second argument.
    fun error(mensaje: String) =
      assertEquals("window.aster && window.aster.resultado(\"\",\"$mensaje\")", web.lastEvaluatedJavascript)
    shadowOf(controlador.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The microphone is granted, but no recognition service is registered yet.
    aster.escuchar()
    error("Este teléfono no tiene reconocimiento de voz")
    conReconocimiento()
    aster.escuchar()
    // A result made only of spaces counts as not understood.
    reconocedor().triggerOnResults(resultados("  "))
    error("No te he entendido")
    // Each recognizer error code maps to its own Spanish message.
    mapOf(
      SpeechRecognizer.ERROR_NO_MATCH to "No te he entendido",
      SpeechRecognizer.ERROR_NETWORK to "Sin conexión para reconocer la voz",
      SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to "Permiso de micrófono denegado",
      SpeechRecognizer.ERROR_AUDIO to "No se pudo usar el micrófono",
    ).forEach { (codigo, mensaje) ->
      reconocedor().triggerOnError(codigo)
      error(mensaje)
    }
  }

  @Test
  fun laVozSoloHablaMientrasEstaLista() {
    // Text sent before init is dropped, not kept for later.
    aster.hablar("Antes de estar lista")
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals(null, tts.lastSpokenText)
    // An utterance error also ends with alTerminar, so the page is not left waiting.
    tts.utteranceProgressListener.onError("aster-1")
    assertEquals("window.aster && window.aster.alTerminar()", web.lastEvaluatedJavascript)
    // destroy runs onDestroy, whose voz.cerrar shuts the engine down.
    controlador.pause().stop().destroy()
    assertTrue(tts.isShutdown)
    // After the shutdown, hablar speaks nothing.
    aster.hablar("Después de cerrar")
    assertEquals(null, tts.lastSpokenText)
  }
}
