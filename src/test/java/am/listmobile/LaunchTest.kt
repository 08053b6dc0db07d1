/*
 * launch builds SplashActivity from the given intent and requires it to finish after starting
 * MainActivity. It then builds MainActivity from exactly the intent Splash started and brings it
 * to resumed. One test checks that a deep link's data and action reach MainActivity while an extra
 * does not, and that the host registers the app's four native modules by name. The other checks
 * that an empty intent forwards neither data nor action.
 */
package am.listmobile

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, as the README's start command runs it: SplashActivity opened with a deep link
 * hands it on to MainActivity, which comes up resumed with the host's native modules.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  private fun launch(intent: Intent): MainActivity {
    val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    assertTrue(splash.isFinishing)
    // This is the intent Splash passed to startActivity, so MainActivity receives only what Splash
    // chose to copy.
    val started = shadowOf(splash).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component?.className)
    return Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
  }

  @Test
  fun deepLinkReachesResumedMainActivity() {
    val link = Uri.parse("listmobile://garage/licence?id=7")
    val main = launch(Intent(Intent.ACTION_VIEW, link).putExtra("referrer", "mail"))
    // moduleNames lists React Native's own modules and the host's modules, so the check below
    // works however the packages are split.
    val names = JavaScriptSide(main).use { it.moduleNames() }
    // These prints only log what arrived. No assertion depends on them.
    println("MainActivity received data=${main.intent.data} action=${main.intent.action}")
    println("Native modules: ${names.joinToString()}")

    assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
    assertEquals(link, main.intent.data)
    assertEquals(Intent.ACTION_VIEW, main.intent.action)
    // Splash forwards the link and action but not the "referrer" extra it was opened with.
    assertFalse(main.intent.hasExtra("referrer"))
    assertTrue(
      names.containsAll(
        listOf("E2EVisualSettings", "SystemBars", "GarageLicenseLiveScanner", "GarageLicenseOCR")
      )
    )
  }

  @Test
  fun launchWithoutDataOrActionForwardsNone() {
    val main = launch(Intent())
    assertNull(main.intent.data)
    assertNull(main.intent.action)
  }
}
