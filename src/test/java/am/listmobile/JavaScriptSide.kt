package am.listmobile

import android.app.Activity
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's JavaScript side, which can't run on this JVM: a bridge context resumed with
 * the activity, whose events are recorded, and the modules as MainApplication's host registers
 * them. Arguments' maps and arrays are native, so they are the Java-only ones here.
 */
class JavaScriptSide(activity: Activity) : AutoCloseable {
  val events = mutableListOf<Pair<String, Any?>>()
  private val context = BridgeReactContext(activity.application)
  private val packages =
    (activity.application as MainApplication).reactNativeHost.reactInstanceManager.packages
  private val arguments = Mockito.mockStatic(Arguments::class.java)

  init {
    arguments.`when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    arguments.`when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
    val queues = Mockito.mock(ReactQueueConfiguration::class.java) {
      Mockito.mock(MessageQueueThread::class.java)
    }
    val catalyst = Mockito.mock(CatalystInstance::class.java)
    Mockito.`when`(catalyst.reactQueueConfiguration).thenReturn(queues)
    Mockito.`when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java))
      .thenReturn(RCTDeviceEventEmitter { name, data -> events += name to data })
    context.initializeWithInstance(catalyst)
    context.onHostResume(activity)
  }

  /** The modules of the host's packages but React Native's own, made once, as for one bridge. */
  private val modules by lazy {
    packages.filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(context) }
  }

  /** Names of every native module that the host's packages register. */
  fun moduleNames(): List<String> = packages.filterIsInstance<BaseReactPackage>()
    .flatMap { it.reactModuleInfoProvider.getReactModuleInfos().keys } + modules.map { it.name }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = modules.first { it.name == name } as T

  /** Runs the main looper until the promise is settled, and returns its one call. */
  fun settled(promise: Promise): Pair<String, List<Any?>> {
    val deadline = System.currentTimeMillis() + 30_000
    while (Mockito.mockingDetails(promise).invocations.isEmpty()) {
      check(System.currentTimeMillis() < deadline) { "the promise was not settled" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
    return Mockito.mockingDetails(promise).invocations.single()
      .let { it.method.name to it.arguments.toList() }
  }

  override fun close() {
    arguments.close()
  }
}
