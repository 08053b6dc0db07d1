/*
 * Exposes end-to-end test switches to React Native as constants of a module named
 * "E2EVisualSettings". Text values come from a launch-argument Bundle and become empty strings
 * when absent. On/off flags are delegated to MainActivity.isE2ELaunchArgumentEnabled, so they do
 * not go through launchArguments().
 */
package am.listmobile

import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class E2EVisualSettingsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "E2EVisualSettings"

  private fun launchArguments(): Bundle {
    // Prefers arguments from the current activity's intent; if that Bundle is empty it falls back
    // to MainActivity.e2eLaunchArguments.
    return MainActivity.getE2ELaunchArguments(currentActivity?.intent).takeUnless { it.isEmpty }
      ?: MainActivity.e2eLaunchArguments
  }

  /**
   * Calls launchArguments() again for each text key; any missing key maps to "", so JavaScript
   * always receives a string rather than null.
   */
  override fun getConstants(): Map<String, Any> =
    mapOf(
      "e2eUserToken" to (launchArguments().get("E2E_USER_TOKEN")?.toString() ?: ""),
      "e2eUserLanguage" to (launchArguments().get("E2E_USER_LANGUAGE")?.toString() ?: ""),
      "myAdsVisual" to MainActivity.isE2ELaunchArgumentEnabled("E2E_MY_ADS_VISUAL"),
      "cartCheckoutVisual" to MainActivity.isE2ELaunchArgumentEnabled("E2E_CART_CHECKOUT_VISUAL"),
      "mockInvalidLogin" to MainActivity.isE2ELaunchArgumentEnabled("E2E_MOCK_INVALID_LOGIN"),
      "e2eInitialTab" to (launchArguments().get("E2E_INITIAL_TAB")?.toString() ?: ""),
      "e2eInitialAccountScreen" to (launchArguments().get("E2E_INITIAL_ACCOUNT_SCREEN")?.toString() ?: ""),
      "authGuestDestinations" to MainActivity.isE2ELaunchArgumentEnabled("E2E_AUTH_GUEST_DESTINATIONS"),
      "authRegistration" to MainActivity.isE2ELaunchArgumentEnabled("E2E_AUTH_REGISTRATION"),
      "authForgotPassword" to MainActivity.isE2ELaunchArgumentEnabled("E2E_AUTH_FORGOT_PASSWORD"),
      "e2eSkipAuthBootstrap" to MainActivity.isE2ELaunchArgumentEnabled("E2E_SKIP_AUTH_BOOTSTRAP"),
      "republishVisual" to MainActivity.isE2ELaunchArgumentEnabled("E2E_REPUBLISH_VISUAL"),
      "renewVisual" to MainActivity.isE2ELaunchArgumentEnabled("E2E_RENEW_VISUAL"),
      "helpLegal" to MainActivity.isE2ELaunchArgumentEnabled("E2E_HELP_LEGAL")
    )
}
