package am.listmobile

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.SoLoader

/**
 * Robolectric's application for the tests: the real MainApplication, with React Native's test
 * hooks in place of its native libraries, which can't load on this JVM.
 */
class TestMainApplication : MainApplication() {
  override fun loadNativeLibraries() {
    SoLoader.setInTestMode()
    ReactNativeFeatureFlagsForTests.setUp()
  }
}
