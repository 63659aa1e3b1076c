/*
 * Checks the launch: MainActivity loads the configured server URL into its WebView and registers
 * the Aster interface that the page calls. It also checks that the application carries the
 * expected theme and icon.
 */
package com.talvevex.aster

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /** The start: the launcher activity shows the Aster server's page with the "Aster" interface. */
  @Test
  fun arrancaConLaPaginaDelServidor() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = shadowOf(activity).contentView as WebView
    assertEquals(BuildConfig.ASTER_SERVIDOR, shadowOf(web).lastLoadedUrl)
    assertNotNull(shadowOf(web).getJavascriptInterface("Aster"))
    // The theme and icon come from the application entry of the manifest and are read through
    // applicationInfo.
    assertEquals(R.style.Tema_Aster, activity.applicationInfo.theme)
    assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
  }
}
