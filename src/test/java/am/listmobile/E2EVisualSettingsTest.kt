/*
 * Checks that E2EVisualSettingsModule builds its constants from MainActivity's launch arguments. A
 * Boolean true and the string "true" both read as enabled, any other string reads as false, and a
 * missing key gives false or an empty string. A second activity whose intent has no "launchArgs"
 * still gets the arguments kept in MainActivity's companion from the first launch.
 */
package am.listmobile

import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2EVisualSettingsTest {
  private fun constants(main: MainActivity) = JavaScriptSide(main).use {
    it.module<E2EVisualSettingsModule>("E2EVisualSettings").constants
  }

  @Test
  fun constantsComeFromLaunchArgumentsAndFallBackToTheKeptOnes() {
    // Each value probes one case: a plain string passes through, a Boolean true, the string
    // "true", and "no", which is neither.
    val launchArgs = Bundle().apply {
      putString("E2E_USER_TOKEN", "token-7")
      putBoolean("E2E_MY_ADS_VISUAL", true)
      putString("E2E_AUTH_REGISTRATION", "true")
      putString("E2E_HELP_LEGAL", "no")
    }
    val first = Robolectric.buildActivity(
      MainActivity::class.java,
      Intent().putExtra("launchArgs", launchArgs),
    ).setup().get()
    val given = constants(first)
    assertEquals("token-7", given["e2eUserToken"])
    // No E2E_USER_LANGUAGE was given, so the string constant falls back to "", not null.
    assertEquals("", given["e2eUserLanguage"])
    assertEquals(true, given["myAdsVisual"])
    assertEquals(true, given["authRegistration"])
    assertEquals(false, given["helpLegal"])
    // The key is absent entirely, which yields false, the same as "no" above.
    assertEquals(false, given["renewVisual"])

    // A later MainActivity whose intent carries no launch arguments: the kept ones answer.
    val later = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
    // The intent had no extras, so onCreate left the companion's Bundle unchanged and the first
    // launch's values answer.
    val kept = constants(later)
    assertEquals("token-7", kept["e2eUserToken"])
    assertEquals(true, kept["myAdsVisual"])
  }
}
