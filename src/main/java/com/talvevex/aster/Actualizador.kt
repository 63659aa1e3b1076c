/*
 * Checks a remote JSON manifest for a newer build, downloads and verifies the APK on a background
 * thread, then offers to open the system installer. comprobar drives the flow: it throttles
 * automatic checks, uses busy to stop overlapping runs, and after verification shows a dialog
 * whose button calls instalar. When the app may not yet request package installs, instalar stores
 * the file in pending and sends the user to settings. The next comprobar call resumes from pending
 * once that permission is granted. Every network fetch goes through descargar, which enforces a
 * size cap.
 */
package com.talvevex.aster

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

class Actualizador(private val activity: MainActivity) {
  /**
   * Set only while a worker thread runs; it is cleared in that thread's finally block.
   */
  private val busy = AtomicBoolean(false)
  private var lastCheck = 0L
  /**
   * A verified APK waiting for install permission; while it is set, comprobar starts no new check.
   */
  private var pending: File? = null

  fun comprobar(manual: Boolean = false) {
    val ready = pending
    if (ready != null) {
      // If permission is still missing, the call returns without clearing pending, so the user can
      // retry after visiting settings.
      if (activity.packageManager.canRequestPackageInstalls()) { pending = null; instalar(ready) }
      return
    }
    // Automatic calls are skipped within 6 hours (21,600,000 ms) of the last check; manual calls
    // bypass this.
    if (!manual && System.currentTimeMillis() - lastCheck < 6 * 3_600_000) return
    if (!busy.compareAndSet(false, true)) return
    // Stamped before the download, so a failed check also starts the 6-hour wait.
    lastCheck = System.currentTimeMillis()
    thread(name = "Aster-update") {
      try {
        val meta = JSONObject(String(descargar("$ORIGIN/actualizaciones/android.json", 65_536)))
        val code = meta.getLong("versionCode")
        // A code equal to or lower than this build's means nothing newer is available.
        if (code <= BuildConfig.VERSION_CODE) {
          if (manual) aviso("Aster está actualizada (${BuildConfig.VERSION_NAME})")
          return@thread
        }
        val path = meta.getString("path")
        val nombre = meta.getString("versionName")
        // Only paths like "/actualizaciones/aster-42.apk" are accepted, so the manifest cannot
        // point the download anywhere outside that folder on ORIGIN.
        require(path.matches(Regex("/actualizaciones/aster-[0-9]+\\.apk")))
        val expected = meta.getString("sha256").lowercase()
        require(expected.matches(Regex("[0-9a-f]{64}")))
        val apkBytes = descargar(ORIGIN + path, 50 * 1024 * 1024)
        val actual = MessageDigest.getInstance("SHA-256").digest(apkBytes)
          .joinToString("") { "%02x".format(it) }
        require(actual == expected)
        val dir = File(activity.cacheDir, "actualizaciones").apply { mkdirs() }
        // The fixed file name means each new download overwrites the previous one.
        val apk = File(dir, "aster.apk").apply { writeBytes(apkBytes) }
        val info = activity.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
          ?: error("Invalid APK")
        val current = activity.packageManager.getPackageInfo(
          activity.packageName, PackageManager.GET_SIGNATURES
        )
        // The archive must use this package name and the manifest's versionCode, and its signer
        // set must equal the installed app's.
        require(info.packageName == activity.packageName)
        require(PackageInfoCompat.getLongVersionCode(info) == code)
        require(info.signatures?.toSet() == current.signatures?.toSet())
        // Without this line, two null or empty signer sets would compare equal and pass the
        // previous check.
        require(info.signatures?.isNotEmpty() == true)
        activity.runOnUiThread {
          // The worker can finish after the activity has closed, and showing a dialog then would
          // fail.
          if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
          AlertDialog.Builder(activity)
            .setTitle("Nueva versión de Aster")
            .setMessage("Aster $nombre está descargada y lista para instalar.")
            .setPositiveButton("Actualizar") { _, _ -> instalar(apk) }
            .setNegativeButton("Más tarde", null)
            .show()
        }
      } catch (_: Exception) {
        // Every failure lands here, including require violations. Automatic checks fail silently.
        if (manual) aviso("No se pudo comprobar la actualización. Inténtalo más tarde.")
      } finally { busy.set(false) }
    }
  }

  private fun descargar(url: String, max: Int): ByteArray {
    val con = URL(url).openConnection() as HttpURLConnection
    // A redirect response is not followed, so it fails the HTTP_OK requirement below.
    con.instanceFollowRedirects = false
    con.connectTimeout = 15_000
    con.readTimeout = 30_000
    con.setRequestProperty("Cache-Control", "no-cache")
    try {
      require(con.responseCode == HttpURLConnection.HTTP_OK)
      con.inputStream.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(32 * 1024)
        while (true) {
          val n = input.read(buf)
          if (n < 0) return out.toByteArray()
          // Throws once the total would exceed max; for example, a manifest over 65,536 bytes
          // aborts the check.
          require(out.size() + n <= max)
          out.write(buf, 0, n)
        }
      }
    } finally { con.disconnect() }
  }

  private fun aviso(text: String) {
    // Called from the worker thread, so the toast is posted to the UI thread.
    activity.runOnUiThread { if (!activity.isDestroyed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
  }

  private fun instalar(file: File) {
    try {
      if (!activity.packageManager.canRequestPackageInstalls()) {
        // Kept so a later comprobar call can resume the install after the user returns from
        // settings; Cancelar clears it.
        pending = file
        AlertDialog.Builder(activity)
          .setTitle("Permitir actualizar Aster")
          .setMessage("Activa «Permitir desde esta fuente» y vuelve a Aster para continuar.")
          .setPositiveButton("Continuar") { _, _ ->
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
          }
          .setNegativeButton("Cancelar") { _, _ -> pending = null }
          .show()
        return
      }
      // getUriForFile throws if no FileProvider with this authority covers the file; the catch
      // turns that into a toast.
      val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.actualizaciones", file)
      activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (_: Exception) {
      aviso("No se pudo abrir el instalador de Android.")
    }
  }

  companion object { private const val ORIGIN = "https://actualizaciones.example" }
}
