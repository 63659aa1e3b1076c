/*
 * Records a walk as a foreground location service. Each GPS fix is appended to a CSV file in app
 * storage, and an ongoing notification shows the estimated distance and elapsed minutes. The
 * companion functions empezar, parar, activa and recoger are the outside entry points. They share
 * the "activa" and "inicio" preferences with the service, so a restarted service can continue the
 * same walk or stop if the walk was ended. Writes to the file happen under BLOQUEO. recoger turns
 * the file into a JSON array of rows and deletes it, so each point is returned once.
 */
package com.talvevex.aster

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale

class CaminataServicio : Service(), LocationListener {
  private var gps: LocationManager? = null
  /**
   * Time of the last notification refresh, used to limit updates to one every 15 seconds.
   */
  private var ultimoAviso = 0L
  /**
   * Last fix accepted as the anchor for measuring distance.
   */
  private var ultima: Location? = null
  /**
   * Held only in memory, so the distance restarts from zero when the service instance is
   * recreated.
   */
  private var metros = 0.0
  private var inicio = 0L

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Sent by the notification's "Terminar" action.
    if (intent?.action == TERMINAR) {
      parar(this)
      return START_NOT_STICKY
    }
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
    // A null intent is a system restart under START_STICKY; the walk resumes only if the
    // preferences still mark it active.
    if (intent == null && !prefs.getBoolean("activa", false)) {
      stopSelf()
      return START_NOT_STICKY
    }
    // If the location permission is missing, the walk is marked ended instead of running without
    // fixes.
    if (!tienePermiso(this)) {
      prefs.edit().putBoolean("activa", false).apply()
      stopSelf()
      return START_NOT_STICKY
    }
    // Reuses the stored start time across restarts; a missing or zero value is replaced by now and
    // saved.
    inicio = prefs.getLong("inicio", 0L).takeIf { it > 0 }
      ?: System.currentTimeMillis().also { prefs.edit().putLong("inicio", it).apply() }
    prefs.edit().putBoolean("activa", true).apply()
    crearCanal()
    // The foreground service type argument is passed only on Q and later.
    val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
    } else {
      0
    }
    try {
      // If startForeground throws, the walk is marked inactive and the service stops.
      ServiceCompat.startForeground(this, AVISO, aviso(), tipo)
    } catch (_: Exception) {
      prefs.edit().putBoolean("activa", false).apply()
      stopSelf()
      return START_NOT_STICKY
    }
    escuchar()
    return START_STICKY
  }

  private fun escuchar() {
    // onStartCommand can run repeatedly, so location updates are registered only once.
    if (gps != null) return
    gps = (getSystemService(LOCATION_SERVICE) as LocationManager).also {
      try {
        // Requests fixes every 3,000 ms with no minimum distance, delivered on the main looper.
        it.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          3_000,
          0f,
          this,
          Looper.getMainLooper()
        )
      } catch (_: Exception) {
        // Without location updates no point is recorded, so the walk ends.
        parar(this)
      }
    }
  }

  override fun onLocationChanged(location: Location) {
    // Shares a lock with recoger and empezar, so a point is never appended while the file is being
    // read or deleted.
    synchronized(BLOQUEO) {
      val puntos = archivo(this)
      puntos.appendText(
        String.format(
          Locale.US,
          "%.6f,%.6f,%d,%.1f\n",
          location.latitude,
          location.longitude,
          location.time,
          if (location.hasAccuracy()) location.accuracy else 99f
        )
      )
    }
    val anterior = ultima
    // Fixes that lack accuracy or are worse than 40 m are still saved to the file but never count
    // toward distance.
    if (location.hasAccuracy() && location.accuracy <= 40f) {
      if (anterior == null) {
        ultima = location
      } else {
        val d = anterior.distanceTo(location).toDouble()
        val segundos = (location.time - anterior.time) / 1000.0
        // Moves under 8 m keep the old anchor, so slow drift adds up until it reaches 8 m. A 10 m
        // move in 4 s is 2.5 m/s, above the 7 km/h limit of about 1.94 m/s, so it is not counted,
        // but it still becomes the new anchor.
        if (d >= 8.0 && segundos > 0) {
          if (d / segundos <= 7.0 / 3.6) metros += d // descarta saltos imposibles
          ultima = location
        }
      }
    }
    val ahora = System.currentTimeMillis()
    if (ahora - ultimoAviso > 15_000) {
      ultimoAviso = ahora
      getSystemService(NotificationManager::class.java)?.notify(AVISO, aviso())
    }
  }

  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

  override fun onProviderEnabled(provider: String) = Unit

  override fun onProviderDisabled(provider: String) = Unit

  private fun crearCanal() {
    val manager = getSystemService(NotificationManager::class.java) ?: return
    if (manager.getNotificationChannel(CANAL) == null) {
      manager.createNotificationChannel(
        NotificationChannel(CANAL, "Caminatas", NotificationManager.IMPORTANCE_LOW).apply {
          description = "Aviso fijo mientras Aster cuenta tu caminata"
          setShowBadge(false)
        }
      )
    }
  }

  private fun aviso(): Notification {
    val abrir = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val cancelar = PendingIntent.getService(
      this,
      1,
      Intent(this, CaminataServicio::class.java).setAction(TERMINAR),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Whole minutes since inicio; a clock set backwards yields 0 rather than a negative value.
    val minutos = ((System.currentTimeMillis() - inicio) / 60_000).coerceAtLeast(0)
    val kilometros = String.format(
      Locale.forLanguageTag("es-ES"),
      "%.1f",
      metros / 1_000
    )
    return NotificationCompat.Builder(this, CANAL)
      .setSmallIcon(R.drawable.ic_caminata)
      .setContentTitle("Aster está contando tu caminata")
      .setContentText("≈ $kilometros km · $minutos min")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_WORKOUT)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(abrir)
      .addAction(0, "Terminar", cancelar)
      .build()
  }

  override fun onDestroy() {
    try {
      gps?.removeUpdates(this)
    } catch (_: Exception) {
    }
    gps = null
    super.onDestroy()
  }

  companion object {
    private const val AVISO = 4207
    private const val CANAL = "caminatas"
    private const val PREFS = "caminata"
    private const val TERMINAR = "com.talvevex.aster.CAMINATA_TERMINAR"
    private val BLOQUEO = Any()

    private fun archivo(context: Context) = File(context.filesDir, "caminata-puntos.csv")

    fun tienePermiso(context: Context) = ContextCompat.checkSelfPermission(
      context,
      android.Manifest.permission.ACCESS_FINE_LOCATION
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * If a walk is already active, its file and start time are kept and the service is only
     * started again. Returns false without permission or if the start throws.
     */
    fun empezar(context: Context): Boolean {
      if (!tienePermiso(context)) return false
      val prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE)
      if (!prefs.getBoolean("activa", false)) {
        synchronized(BLOQUEO) { archivo(context).delete() }
        prefs.edit()
          .putLong("inicio", System.currentTimeMillis())
          .putBoolean("activa", true)
          .apply()
      }
      return try {
        ContextCompat.startForegroundService(context, Intent(context, CaminataServicio::class.java))
        true
      } catch (_: Exception) {
        prefs.edit().putBoolean("activa", false).apply()
        false
      }
    }

    fun parar(context: Context) {
      // Preferences are cleared before stopping, so a sticky restart sees the walk as inactive and
      // stops.
      context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putBoolean("activa", false)
        .remove("inicio")
        .apply()
      context.stopService(Intent(context, CaminataServicio::class.java))
    }

    fun activa(context: Context) = context.getSharedPreferences(PREFS, MODE_PRIVATE)
      .getBoolean("activa", false)

    /**
     * With no file the result is "[]". Otherwise the file is deleted after reading, so a second
     * call returns only newer points.
     */
    fun recoger(context: Context): String = synchronized(BLOQUEO) {
      val puntos = archivo(context)
      if (!puntos.exists()) return "[]"
      val json = puntos.readLines().mapNotNull { linea ->
        val p = linea.split(',')
        // Only lines with exactly four non-blank fields are kept, inserted unquoted:
        // "1.500000,2.500000,1000,5.0" becomes "[1.500000,2.500000,1000,5.0]".
        if (p.size == 4 && p.all { it.isNotBlank() }) "[${p[0]},${p[1]},${p[2]},${p[3]}]" else null
      }.joinToString(",")
      puntos.delete()
      "[$json]"
    }
  }
}
