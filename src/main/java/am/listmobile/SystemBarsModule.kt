/*
 * Lets JavaScript switch the navigation bar between light and dark appearance on the current
 * activity's window.
 */
package am.listmobile

import android.os.Build
import androidx.core.view.WindowCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class SystemBarsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "SystemBars"

  @ReactMethod
  fun setNavigationBarLight(light: Boolean) {
    // Below API level 35, or with no current activity, the call silently does nothing.
    if (Build.VERSION.SDK_INT < 35) return
    val activity = reactApplicationContext.currentActivity ?: return
    // The window change is posted to the UI thread.
    UiThreadUtil.runOnUiThread {
      val window = activity.window
      WindowCompat.getInsetsController(window, window.decorView)
        .isAppearanceLightNavigationBars = light
    }
  }
}
