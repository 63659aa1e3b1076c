/*
 * Drives walk tracking through the page's Aster interface and plays Android's part by hand. The
 * tests grant or refuse permissions, start CaminataServicio from the intent that the activity
 * sent, and feed GPS fixes to the shadow LocationManager. Fixes lie along one meridian, so
 * distances are known in metres, and each fix advances a clock held in hora. The points the
 * service records are read from caminata-puntos.csv in the app's files directory.
 */
package com.talvevex.aster

import android.Manifest
import android.app.Service
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CaminataTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val aster = shadowOf(shadowOf(activity).contentView as WebView)
    .getJavascriptInterface("Aster") as MainActivity.Pagina
  private val app = shadowOf(activity.application)
  private val puntos = File(activity.filesDir, "caminata-puntos.csv")
  /**
   * Milliseconds on the fixes' clock; fijar adds to it, so fix times and elapsed times only move
   * forward.
   */
  private var hora = 0L

  /**
   * Grants all three permissions that empezarCaminata can ask for, although POST_NOTIFICATIONS is
   * only requested from API 33 on.
   */
  private fun conUbicacion() = app.grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS
  )

  /** Plays Android's part: the service that empezarCaminata asked for starts. */
  private fun arrancarServicio(): ServiceController<CaminataServicio> =
    Robolectric.buildService(CaminataServicio::class.java, app.nextStartedService).create().startCommand(0, 1)

  /**
   * Use this only once permission is granted: conPermiso then starts the walk at once, so there is
   * a service intent to start.
   */
  private fun empezar(): ServiceController<CaminataServicio> {
    aster.empezarCaminata()
    return arrancarServicio()
  }

  /** Plays Android's part: the user answers the permission request. */
  private fun responder(respuesta: Int) {
    // Gives the same answer for every permission in the latest request; the activity's callback
    // then runs trasPermiso.
    val pedido = shadowOf(activity).lastRequestedPermission
    activity.onRequestPermissionsResult(
      pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size) { respuesta }
    )
  }

  /** A GPS fix [norte] metres north of the start, [segundos] after the last one. */
  private fun fijar(norte: Double, segundos: Long, precision: Float = 10f) {
    // Example: fijar(0.0, 0) and then fijar(3.0, 3) give fix times 0 and 3000 ms.
    hora += segundos * 1000
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
      // About 111,195 m to a degree of latitude turns norte into a degree offset; the longitude is
      // fixed, so the path runs due north.
      latitude = 40.0 + norte / 111_195.0
      longitude = -3.7
      time = hora
      elapsedRealtimeNanos = hora * 1_000_000
      accuracy = precision
    }
    shadowOf(activity.getSystemService(LocationManager::class.java)!!).simulateLocation(fix)
    // Delivers the fix to its listeners on the main looper before the test goes on.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun cuentaLaCaminata() {
    // Nothing is granted yet, so this only asks; the service starts after the answer.
    aster.empezarCaminata()
    val pedido = shadowOf(activity).lastRequestedPermission
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0])
    conUbicacion()
    responder(PackageManager.PERMISSION_GRANTED)
    val notificacion = shadowOf(arrancarServicio().get()).lastForegroundNotification
    assertTrue(aster.caminataActiva())
    val aviso = shadowOf(notificacion)
    assertEquals("Aster está contando tu caminata", aviso.contentTitle)
    // The text uses a decimal comma; nothing has been walked yet.
    assertEquals("≈ 0,0 km · 0 min", aviso.contentText)
    assertTrue(aviso.isOngoing)
    assertEquals("Terminar", notificacion.actions[0].title)
    fijar(0.0, 0)
    fijar(3.0, 3)
    // Both fixes are written as points, although 3 m is below the 8 m that the distance needs.
    assertEquals(2, puntos.readLines().size)
  }

  @Test
  fun laDistanciaSigueLasReglasDelServicio() {
    conUbicacion()
    val servicio = empezar()
    // Twenty steps of 5 m, 10 s apart: each counts once the last counted fix is 8 m away.
    for (paso in 0..20) fijar(paso * 5.0, 10)
    fijar(600.0, 10) // 500 m in 10 s: faster than 7 km/h
    fijar(1_600.0, 500, precision = 50f) // too imprecise
    fijar(1_500.0, 500) // 900 m in 1000 s
    // The notification is refreshed every 15 s of the phone's clock; a new start shows it now.
    servicio.startCommand(0, 2)
    // Shows 0 min although the fixes span 1220 s, so the minutes do not come from the fixes'
    // times.
    assertEquals("≈ 1,0 km · 0 min", shadowOf(shadowOf(servicio.get()).lastForegroundNotification).contentText)
  }

  @Test
  fun sinPermisoNoHayCaminata() {
    aster.empezarCaminata()
    // The callback still runs after a refusal; the test expects it to start no service and leave
    // no walk active.
    responder(PackageManager.PERMISSION_DENIED)
    assertFalse(aster.caminataActiva())
    assertNull(app.nextStartedService)
  }

  @Test
  fun terminaDesdeLaPaginaYDesdeElAviso() {
    conUbicacion()
    empezar()
    aster.terminarCaminata()
    assertFalse(aster.caminataActiva())
    assertEquals(CaminataServicio::class.java.name, app.nextStoppedService.component?.className)
    val servicio = empezar().get()
    assertTrue(aster.caminataActiva())
    // The notification's first action carries the intent that ends the walk; starting the service
    // with it does what a tap would do.
    val terminar = shadowOf(servicio).lastForegroundNotification.actions[0].actionIntent
    Robolectric.buildService(CaminataServicio::class.java, shadowOf(terminar).savedIntent)
      .create().startCommand(0, 2)
    assertFalse(aster.caminataActiva())
    assertEquals(CaminataServicio::class.java.name, app.nextStoppedService.component?.className)
  }

  @Test
  fun unReinicioSigueSoloLaCaminataActiva() {
    conUbicacion()
    empezar()
    // Android restarts a sticky service with a null intent.
    val reinicio = Robolectric.buildService(CaminataServicio::class.java).create().get()
    // While a walk is active, a restart keeps tracking and stays sticky.
    assertEquals(Service.START_STICKY, reinicio.onStartCommand(null, 0, 2))
    assertFalse(shadowOf(reinicio).isStoppedBySelf)
    aster.terminarCaminata()
    val otro = Robolectric.buildService(CaminataServicio::class.java).create().get()
    // With no walk active, a restart stops itself and asks not to be restarted.
    assertEquals(Service.START_NOT_STICKY, otro.onStartCommand(null, 0, 3))
    assertTrue(shadowOf(otro).isStoppedBySelf)
  }

  @Test
  fun entregaCadaPuntoUnaVez() {
    conUbicacion()
    empezar()
    fijar(0.0, 0)
    // A malformed line, which recogerCaminata is expected to skip.
    puntos.appendText("roto,1\n")
    // Each point holds latitude and longitude to six decimals, the fix time (0, this test's first
    // hora) and the accuracy.
    assertEquals("[[40.000000,-3.700000,0,10.0]]", aster.recogerCaminata())
    // Collected points are removed, so a second call returns an empty array.
    assertEquals("[]", aster.recogerCaminata())
    fijar(10.0, 10)
    empezar() // still active: the point stays
    assertEquals(1, puntos.readLines().size)
    aster.terminarCaminata()
    empezar() // a new walk
    assertFalse(puntos.exists())
  }
}
