/*
 * Exercises the update check that MainActivity runs on resume and on the page's
 * buscarActualizacion. The check runs against a local HTTP server that serves a JSON description
 * and an APK built by aapt. A URL stream handler factory, set once in the companion, sends every
 * https request to the port that each instance publishes through a system property. Robolectric's
 * package manager shadow supplies the installed signature and what the downloaded archive claims
 * to hold. Each test waits for the check's thread before reading dialogs or toasts from the main
 * looper.
 */
package com.talvevex.aster

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {
  /** The update server's files, served from this machine in place of https://actualizaciones.example. */
  private val archivos = mutableMapOf<String, ByteArray>()
  /**
   * Incremented on the server's handler thread and read on the test thread, so it is marked
   * volatile; the tests use it to count how many times the server was asked.
   */
  @Volatile private var pedidos = 0
  /**
   * Port 0 lets the system pick a free port, which init reads back through servidor.address; a
   * backlog of 0 leaves the system default.
   */
  private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { intercambio ->
      pedidos++
      val cuerpo = archivos[intercambio.requestURI.path]
      // An unknown path answers 404 with length -1, which for HttpServer means no body; a known
      // path answers 200 with its exact byte count.
      intercambio.sendResponseHeaders(if (cuerpo == null) 404 else 200, cuerpo?.size?.toLong() ?: -1)
      cuerpo?.let { intercambio.responseBody.write(it) }
      intercambio.close()
    }
    // Started as each instance is built, so every test gets its own server, and parar stops it
    // after the test.
    start()
  }
  private val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
  /**
   * The installed app's signature; archivo gives the downloaded archive the same one unless a case
   * passes others.
   */
  private val firma = Signature("a1b2c3")

  init {
    // The stream handler in the companion reads this on every connection, so each test's requests
    // reach its own server.
    System.setProperty("aster.puerto", servidor.address.port.toString())
    pm.getInternalMutablePackageInfo("com.talvevex.aster").signatures = arrayOf(firma)
  }

  @After
  fun parar() = servidor.stop(0)

  /** Offers version 12 as android.json describes it, with the real APK that aapt makes. */
  private fun ofrecer(versionCode: Int = 12, path: String = "/actualizaciones/aster-12.apk", sha256: String = hex(APK), versionName: String? = "0.$versionCode") {
    // The APK is also served at whatever path is given, so the case with a different path still
    // gets its file and its expected failure is not a 404.
    archivos["/actualizaciones/android.json"] = JSONObject().put("versionCode", versionCode)
      .put("versionName", versionName).put("path", path).put("sha256", sha256).toString().toByteArray()
    archivos[path] = APK
  }

  /** Plays Android's part where Robolectric cannot read an archive: what the downloaded APK holds. */
  private fun archivo(paquete: String = "com.talvevex.aster", version: Long = 12, firmas: Array<Signature>? = arrayOf(firma)) {
    // The cache path where the check is expected to save the download; the shadow answers
    // getPackageArchiveInfo for that path with the info set here.
    val ruta = File(RuntimeEnvironment.getApplication().cacheDir, "actualizaciones/aster.apk").path
    pm.setPackageArchiveInfo(ruta, PackageInfo().apply {
      packageName = paquete
      longVersionCode = version
      signatures = firmas
    })
  }

  /** Waits for the check's thread, then runs what it handed to the UI thread. */
  private fun esperar() {
    // Joins every live thread named Aster-update for up to 10 s each, so downloads and checks are
    // over before the queued UI work runs.
    Thread.getAllStackTraces().keys.filter { it.name == "Aster-update" }.forEach { it.join(10_000) }
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun pulsar(boton: Int) {
    // Clicks a button on the newest dialog, then idles the looper so whatever the click posted has
    // run before the next assertion.
    ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Fetches the object MainActivity registered under "Aster", so a test can call it the way the
   * page would.
   */
  private fun aster(controlador: ActivityController<MainActivity>) =
    shadowOf(shadowOf(controlador.get()).contentView as WebView).getJavascriptInterface("Aster") as MainActivity.Pagina

  @Test
  fun ofreceEInstalaLaVersionNueva() {
    ofrecer()
    archivo()
    // setup goes through onResume, which starts the first, automatic check.
    val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
    esperar()
    val nueva = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals("Nueva versión de Aster", shadowOf(nueva).title)
    // 0.12 is the versionName that ofrecer derives from versionCode 12.
    assertEquals("Aster 0.12 está descargada y lista para instalar.", shadowOf(nueva).message)
    pulsar(DialogInterface.BUTTON_POSITIVE)
    // The app cannot yet install packages, so accepting the update is expected to lead to a second
    // dialog that asks for that permission.
    assertEquals("Permitir actualizar Aster", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    pulsar(DialogInterface.BUTTON_POSITIVE)
    val ajustes = shadowOf(controlador.get()).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
    assertEquals("package:com.talvevex.aster", ajustes.dataString)
    // Grants the permission and resumes as after a return from Settings; the resume is expected to
    // open the installer directly.
    pm.setCanRequestPackageInstalls(true)
    controlador.pause().resume()
    val instalador = shadowOf(controlador.get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, instalador.action)
    // The APK is handed over as a content URI of the app's own provider with read permission
    // granted, not as a file path.
    assertEquals("content", instalador.data?.scheme)
    assertEquals("com.talvevex.aster.actualizaciones", instalador.data?.authority)
    assertEquals("application/vnd.android.package-archive", instalador.type)
    assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun soloLaComprobacionManualDiceQueEstaAlDia() {
    // A versionCode of 11 is expected to count as no update.
    ofrecer(versionCode = 11)
    val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
    esperar()
    // One request so far, from the automatic check; an automatic check that finds nothing shows no
    // toast.
    assertEquals(1, pedidos)
    assertNull(ShadowToast.getTextOfLatestToast())
    controlador.pause().resume() // within 6 h: the server is not asked again
    esperar()
    assertEquals(1, pedidos)
    // Only the manual check reports that the app is up to date, and it names the offered
    // versionName.
    aster(controlador).buscarActualizacion()
    esperar()
    assertEquals("Aster está actualizada (0.11)", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun cadaComprobacionFallidaLoDice() {
    val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Each case sets up one way the check can go wrong, and every case must end in the same toast.
    val casos = listOf(
      { archivos.clear() }, // 404
      { ofrecer(path = "/otra/aster-12.apk") },
      { ofrecer(sha256 = "0".repeat(64)) },
      { ofrecer(versionName = null) },
      { ofrecer(); archivo(paquete = "com.example.otra") },
      { ofrecer(); archivo(version = 13) },
      { ofrecer(); archivo(firmas = arrayOf(Signature("d4e5f6"))) },
      {
        // With no signatures on either side, the sets compare equal and the last check refuses.
        ofrecer(); archivo(firmas = null)
        pm.getInternalMutablePackageInfo("com.talvevex.aster").signatures = null
      },
    )
    for (caso in casos) {
      // Waits for the previous case's check before the files or the archive info it may still read
      // are changed.
      esperar()
      // Clears the last toast and restores a valid archive, so each case changes only one thing
      // from a good state.
      ShadowToast.reset()
      archivo()
      caso()
      aster(controlador).buscarActualizacion()
      esperar()
      assertEquals("No se pudo comprobar la actualización. Inténtalo más tarde.", ShadowToast.getTextOfLatestToast())
    }
  }

  companion object {
    /** A real APK of Aster 12, made with aapt from the project's own manifest and resources. */
    private val APK: ByteArray by lazy {
      // aapt needs a real file to write to; the bytes are read back so the server can serve them
      // and hex can hash them.
      val apk = File.createTempFile("aster-12", ".apk")
      // Requires aapt on the PATH and the framework resources at this system path, and sets
      // version code 12.
      val aapt = ProcessBuilder(
        "aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "12", "-F", apk.path
      ).inheritIO().start()
      // check throws if aapt exits with a nonzero status, so a missing APK fails loudly.
      check(aapt.waitFor() == 0)
      apk.readBytes()
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, the form the sha256 field of
     * android.json carries.
     */
    private fun hex(bytes: ByteArray) =
      MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * A JVM accepts URL.setURLStreamHandlerFactory only once, so it is set in the companion's
     * init, which runs once per class load.
     */
    init {
      // Requests for https://actualizaciones.example reach the server above, in the tests alone.
      URL.setURLStreamHandlerFactory { protocolo ->
        if (protocolo != "https") null else object : URLStreamHandler() {
          // Keeps url.file, the path and query, and swaps the scheme, host and port; other
          // protocols return null and keep the JVM's default handler.
          override fun openConnection(url: URL) =
            URL("http", "127.0.0.1", System.getProperty("aster.puerto").toInt(), url.file).openConnection()
        }
      }
    }
  }
}
