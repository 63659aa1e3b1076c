package com.talvevex.aster

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.util.Locale
import org.json.JSONObject

/** La pantalla de Aster: la página del servidor, con la voz, las caminatas y las actualizaciones a su alcance. */
class MainActivity : ComponentActivity() {
  private lateinit var web: WebView
  private lateinit var voz: Voz
  private lateinit var actualizador: Actualizador
  private var trasPermiso: () -> Unit = {}
  // Whatever the answer, the job goes on: Voz and CaminataServicio report a refusal themselves.
  private val permisos =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { trasPermiso() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    voz = Voz(this) { texto, error -> pagina("resultado", texto, error) }
    voz.alTerminar = { pagina("alTerminar") }
    voz.alEmpezarEscucha = { pagina("alEmpezarEscucha") }
    actualizador = Actualizador(this)
    web = WebView(this).apply {
      settings.javaScriptEnabled = true
      addJavascriptInterface(Pagina(), "Aster")
      loadUrl(BuildConfig.ASTER_SERVIDOR)
    }
    setContentView(web)
  }

  override fun onResume() {
    super.onResume()
    actualizador.comprobar()
  }

  override fun onDestroy() {
    voz.cerrar()
    super.onDestroy()
  }

  /** Calls window.aster.[funcion] on the page, if the page has one, with the texts quoted as JSON. */
  private fun pagina(funcion: String, vararg textos: String?) {
    val args = textos.joinToString(",") { if (it == null) "null" else JSONObject.quote(it) }
    runOnUiThread {
      web.evaluateJavascript("window.aster && window.aster.$funcion($args)", null)
    }
  }

  private fun conPermiso(pedidos: Array<String>, luego: () -> Unit) = runOnUiThread {
    if (pedidos.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
      luego()
    } else {
      trasPermiso = luego
      permisos.launch(pedidos)
    }
  }

  /** The "Aster" interface of the page. JavaScript calls it on another thread. */
  inner class Pagina {
    @JavascriptInterface fun hablar(texto: String) = voz.hablar(texto)

    @JavascriptInterface fun callar() = voz.callar()

    @JavascriptInterface fun escuchar() =
      conPermiso(arrayOf(Manifest.permission.RECORD_AUDIO)) { voz.escuchar() }

    @JavascriptInterface fun empezarCaminata() {
      val ubicacion = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
      )
      val pedidos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ubicacion + Manifest.permission.POST_NOTIFICATIONS
      } else {
        ubicacion
      }
      conPermiso(pedidos) { CaminataServicio.empezar(this@MainActivity) }
    }

    @JavascriptInterface fun terminarCaminata() = CaminataServicio.parar(this@MainActivity)

    @JavascriptInterface fun caminataActiva() = CaminataServicio.activa(this@MainActivity)

    @JavascriptInterface fun recogerCaminata() = CaminataServicio.recoger(this@MainActivity)

    @JavascriptInterface fun buscarActualizacion() =
      runOnUiThread { actualizador.comprobar(manual = true) }
  }

  companion object {
    /** Spanish of Spain, the language Aster speaks in. */
    val ESPANOL: Locale = Locale.forLanguageTag("es-ES")
  }
}
