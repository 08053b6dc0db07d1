/*
 * The React Native activity that hosts the app. It keeps the end-to-end test runner's launch
 * arguments (the Bundle extra "launchArgs") for when a later intent carries none.
 */
package am.listmobile

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "listmobile"

  override fun onCreate(savedInstanceState: Bundle?) {
    getE2ELaunchArguments(intent).takeUnless { it.isEmpty }?.let { e2eLaunchArguments = it }
    super.onCreate(savedInstanceState)
  }

  companion object {
    var e2eLaunchArguments: Bundle = Bundle()

    fun getE2ELaunchArguments(intent: Intent?): Bundle =
      intent?.getBundleExtra("launchArgs") ?: Bundle()

    @Suppress("DEPRECATION")
    fun isE2ELaunchArgumentEnabled(key: String): Boolean =
      e2eLaunchArguments.get(key).let { it == true || it == "true" }
  }
}
