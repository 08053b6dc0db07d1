/*
 * Checks that SystemBarsModule.setNavigationBarLight switches the window's light navigation bar
 * appearance, read back through WindowCompat's insets controller. The main looper is idled after
 * each call, so any work the module posts to the main thread has run before the assertion.
 */
package am.listmobile

import android.content.Intent
import android.os.Looper
import androidx.core.view.WindowCompat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemBarsTest {
  @Test
  fun setNavigationBarLightFlipsTheWindowsAppearance() {
    val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
    val bars = WindowCompat.getInsetsController(main.window, main.window.decorView)
    JavaScriptSide(main).use { js ->
      val module = js.module<SystemBarsModule>("SystemBars")
      module.setNavigationBarLight(true)
      shadowOf(Looper.getMainLooper()).idle()
      assertTrue(bars.isAppearanceLightNavigationBars)
      // Setting false after true shows that the call clears the flag, not just sets it.
      module.setNavigationBarLight(false)
      shadowOf(Looper.getMainLooper()).idle()
      assertFalse(bars.isAppearanceLightNavigationBars)
    }
  }
}
