/*
 * The application: its React Native host lists the packages whose native modules JavaScript can
 * reach.
 */
package am.listmobile

import android.app.Application
import android.view.View
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.facebook.soloader.SoLoader

/**
 * Open so a subclass can replace loadNativeLibraries, as TestMainApplication does, while keeping
 * the same host and packages.
 */
open class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      // Only modules created by these packages are reachable from JavaScript. JavaScriptSide reads
      // this same list through reactInstanceManager.packages, so tests see the same modules.
      override fun getPackages(): List<ReactPackage> =
        listOf(
          MainReactPackage(),
          GarageLicenseScannerPackage(),
          object : ReactPackage {
            // Creates new SystemBarsModule and E2EVisualSettingsModule instances on each call,
            // bound to the context passed in.
            override fun createNativeModules(
              reactContext: ReactApplicationContext
            ): MutableList<NativeModule> =
              mutableListOf(SystemBarsModule(reactContext), E2EVisualSettingsModule(reactContext))

            // This package adds no view components, only the two native modules above.
            override fun createViewManagers(
              reactContext: ReactApplicationContext
            ): MutableList<ViewManager<View, ReactShadowNode<*>>> = mutableListOf()
          },
        )

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      // Runs on the old architecture with the Hermes engine. Both are fixed constants here.
      override val isNewArchEnabled: Boolean = false

      override val isHermesEnabled: Boolean = true
    }

  /**
   * Native libraries load only after Application.onCreate has run, and through the overridable
   * hook below.
   */
  override fun onCreate() {
    super.onCreate()
    loadNativeLibraries()
  }

  /**
   * TestMainApplication overrides this to put SoLoader in test mode and set test feature flags,
   * because these libraries cannot load on the test JVM.
   */
  protected open fun loadNativeLibraries() {
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
