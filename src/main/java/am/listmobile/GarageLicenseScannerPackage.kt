/*
 * Registers the live scanner and photo OCR native modules with React Native, each built with the
 * supplied context. It returns an empty view manager list, so the package adds no native UI
 * components.
 */
package am.listmobile

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class GarageLicenseScannerPackage : ReactPackage {
  override fun createNativeModules(
    reactContext: ReactApplicationContext
  ): MutableList<NativeModule> =
    mutableListOf<NativeModule>(
      GarageLicenseLiveScannerModule(reactContext),
      GarageLicenseOCRModule(reactContext),
    )

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): MutableList<ViewManager<View, ReactShadowNode<*>>> = mutableListOf()
}
