/*
 * Shows a full-screen camera dialog over the current React Native activity, runs ML Kit text
 * recognition on back-camera frames and sends recognized lines that fall inside the on-screen
 * guide to JavaScript as events. startScanner builds a ScanSession, shows its dialog and binds a
 * camera controller whose analyzer runs recognizeFrame on the session's executor; successful
 * results pass through publish, which maps boxes into preview coordinates, filters them and
 * suppresses repeats. activeSession is the shared state: at most one session exists, and every
 * callback compares identity against it so work from a finished session is dropped. finishSession
 * is the single teardown path and emits an ended event only when given a reason.
 */
package am.listmobile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class GarageLicenseLiveScannerModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
  override fun getName() = "GarageLicenseLiveScanner"

  /**
   * Session creation, teardown and view updates are posted here so they run on the UI thread
   * whichever thread the bridge call arrives on.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Volatile because recognizeFrame reads it on the analysis executor thread while the main thread
   * writes it.
   */
  @Volatile
  private var activeSession: ScanSession? = null

  init {
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * No-op; emit sends events whether or not JavaScript has registered listeners.
   */
  @ReactMethod
  @Suppress("UNUSED_PARAMETER")
  fun addListener(eventName: String) = Unit

  @ReactMethod
  @Suppress("UNUSED_PARAMETER")
  fun removeListeners(count: Int) = Unit

  /**
   * Resolves once the dialog is shown and the camera bound, and rejects with a distinct code for a
   * busy scanner, no usable activity, no camera permission, an activity without a lifecycle, or a
   * failure while building. Permission is only checked here, never requested.
   */
  @ReactMethod
  fun startScanner(
    requestId: String,
    guidance: String,
    closeLabel: String,
    scanMode: String,
    promise: Promise,
  ) {
    mainHandler.post {
      if (activeSession != null) {
        promise.reject("live_scan_busy", "A licence scan is already open")
        return@post
      }

      val activity = currentActivity
      if (activity == null || activity.isFinishing || activity.isDestroyed) {
        promise.reject("live_scan_unavailable", "No activity can show the scanner")
        return@post
      }

      val permission = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.CAMERA,
      )
      if (permission != PackageManager.PERMISSION_GRANTED) {
        promise.reject("camera_permission", "Camera access was denied")
        return@post
      }

      val lifecycleOwner = activity as? LifecycleOwner
      if (lifecycleOwner == null) {
        promise.reject("live_scan_unavailable", "The camera activity has no lifecycle")
        return@post
      }

      try {
        val session = createSession(
          activity = activity,
          requestId = requestId,
          guidance = guidance,
          closeLabel = closeLabel,
          scanMode = scanMode,
        )
        // Set before show and bind so the dialog listeners and the analyzer, which all compare
        // against activeSession, treat this session as live.
        activeSession = session
        session.dialog.show()
        session.dialog.window?.setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        )
        bindCamera(activity, session)
        promise.resolve(null)
      } catch (error: Exception) {
        // If createSession itself threw, activeSession is still null and nothing runs; if show or
        // bind threw, the session is torn down without an ended event because the reason is null.
        activeSession?.let { finishSession(it, reason = null) }
        promise.reject("live_scan_error", "Could not open the licence scanner", error)
      }
    }
  }

  @ReactMethod
  fun stopScanner(requestId: String, promise: Promise) {
    mainHandler.post {
      // A stale requestId leaves the current session alone, but the promise still resolves.
      activeSession?.takeIf { it.requestId == requestId }?.let {
        finishSession(it, reason = null)
      }
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun updateGuidance(requestId: String, guidance: String) {
    mainHandler.post {
      // Updates are dropped when the requestId does not match the open session.
      activeSession?.takeIf { it.requestId == requestId }?.let { session ->
        session.guidanceView?.text = guidance
      }
    }
  }

  override fun onHostResume() = Unit

  override fun onHostPause() = Unit

  /**
   * Host teardown ends the session silently, with no ended event.
   */
  override fun onHostDestroy() {
    mainHandler.post {
      activeSession?.let { finishSession(it, reason = null) }
    }
  }

  override fun invalidate() {
    mainHandler.post {
      activeSession?.let { finishSession(it, reason = null) }
    }
    // The listener is removed at once, while the teardown posted above runs later on the main
    // thread.
    reactContext.removeLifecycleEventListener(this)
    super.invalidate()
  }

  /**
   * Views are stacked in addView order: preview at the bottom, the guide overlay above it, then
   * the guidance text pinned to the bottom and the close button at the top end. Each session gets
   * its own recognizer.
   */
  private fun createSession(
    activity: Activity,
    requestId: String,
    guidance: String,
    closeLabel: String,
    scanMode: String,
  ): ScanSession {
    val dialog = Dialog(
      activity,
      android.R.style.Theme_Material_NoActionBar_Fullscreen,
    )
    val root = FrameLayout(activity).apply {
      setBackgroundColor(Color.BLACK)
    }
    val previewView = PreviewView(activity).apply {
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    root.addView(
      previewView,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )

    // True only when scanMode is exactly "registration"; any other value passes false.
    val scanGuide = CredentialScanGuideView(
      activity,
      scanMode == "registration",
    )
    root.addView(
      scanGuide,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )

    val guidanceView = TextView(activity).apply {
      text = guidance
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
      gravity = Gravity.CENTER
      setPadding(
        activity.dp(12),
        activity.dp(12),
        activity.dp(12),
        activity.dp(12),
      )
      background = overlayBackground(activity)
    }
    root.addView(
      guidanceView,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
      ).apply {
        setMargins(
          activity.dp(16),
          0,
          activity.dp(16),
          activity.dp(24),
        )
      },
    )

    root.addView(
      ImageButton(activity).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        setColorFilter(Color.WHITE)
        background = closeButtonBackground()
        setPadding(
          activity.dp(14),
          activity.dp(14),
          activity.dp(14),
          activity.dp(14),
        )
        contentDescription = closeLabel
        setOnClickListener {
          // The close button ends the session with "cancelled" only while this same request is
          // still active.
          activeSession?.takeIf { it.requestId == requestId }?.let {
            finishSession(it, reason = "cancelled")
          }
        }
      },
      FrameLayout.LayoutParams(
        activity.dp(48),
        activity.dp(48),
        Gravity.TOP or Gravity.END,
      ).apply {
        setMargins(
          0,
          activity.dp(12),
          activity.dp(16),
          0,
        )
      },
    )

    dialog.setContentView(root)

    val recognizer = GarageLicenseMlKit.createTextRecognizer(reactContext)
    val session = ScanSession(
      requestId = requestId,
      dialog = dialog,
      previewView = previewView,
      guidanceView = guidanceView,
      recognizer = recognizer,
      scanGuide = scanGuide,
    )

    // Back-press cancel and any dismissal both report "cancelled". When finishSession dismisses
    // the dialog itself, activeSession is already null, so these listeners do nothing and no
    // second ended event is sent.
    dialog.setOnCancelListener {
      activeSession
        ?.takeIf { active -> active === session }
        ?.let { active -> finishSession(active, reason = "cancelled") }
    }
    dialog.setOnDismissListener {
      activeSession
        ?.takeIf { active -> active === session }
        ?.let { active -> finishSession(active, reason = "cancelled") }
    }
    return session
  }

  private fun bindCamera(activity: Activity, session: ScanSession) {
    val controller = LifecycleCameraController(activity)
    controller.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    controller.setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
    // Frames that arrive while an earlier one is still being recognized are dropped, because the
    // image proxy is closed only after recognition completes.
    controller.imageAnalysisBackpressureStrategy =
      ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST

    controller.setImageAnalysisAnalyzer(session.executor) { imageProxy ->
      recognizeFrame(session, imageProxy)
    }

    session.previewView.controller = controller
    // Kept on the session so finishSession can clear the analyzer and unbind; it stays null until
    // this point.
    session.controller = controller
    controller.bindToLifecycle(activity as LifecycleOwner)
  }

  /**
   * Runs on the session executor. Every path must close imageProxy exactly once: the early return,
   * the completion listener, or the catch block.
   */
  @androidx.annotation.OptIn(ExperimentalGetImage::class)
  private fun recognizeFrame(session: ScanSession, imageProxy: ImageProxy) {
    val mediaImage = imageProxy.image
    if (activeSession !== session || mediaImage == null) {
      imageProxy.close()
      return
    }

    val rotationDegrees = imageProxy.imageInfo.rotationDegrees
    try {
      // Built before recognition starts because the proxy is closed when the task completes, and
      // publish needs this transform afterwards.
      val outputTransform = ImageProxyTransformFactory()
        .apply { isUsingRotationDegrees = true }
        .getOutputTransform(imageProxy)
      // For 90 or 270 degrees width and height swap to give the upright image size, e.g. a 640x480
      // buffer at 90 degrees becomes 480 wide and 640 high.
      val analysisWidth = if (rotationDegrees == 90 || rotationDegrees == 270) {
        imageProxy.height
      } else {
        imageProxy.width
      }
      val analysisHeight = if (rotationDegrees == 90 || rotationDegrees == 270) {
        imageProxy.width
      } else {
        imageProxy.height
      }
      val image = InputImage.fromMediaImage(mediaImage, rotationDegrees)
      session.recognizer.process(image)
        .addOnSuccessListener { text ->
          publish(session, text, outputTransform, analysisWidth, analysisHeight)
        }
        .addOnFailureListener {
          // A failed recognition ends the whole session with "error", switching to the main thread
          // first.
          mainHandler.post { finishSession(session, reason = "error") }
        }
        .addOnCompleteListener {
          imageProxy.close()
        }
    } catch (_: Exception) {
      imageProxy.close()
      // Setup failure closes the frame and ends the session with "error".
      mainHandler.post { finishSession(session, reason = "error") }
    }
  }

  /**
   * Invoked from the ML Kit success listener, which runs on the main thread when added without an
   * executor, so it may touch the preview and guide views directly.
   */
  private fun publish(
    session: ScanSession,
    result: Text,
    sourceTransform: OutputTransform,
    analysisWidth: Int,
    analysisHeight: Int,
  ) {
    if (activeSession !== session) return
    val allLines = result.textBlocks.flatMap { block -> block.lines }
      .filter { line -> line.boundingBox != null }
    // The preview has no output transform until it is laid out; frames before then are ignored.
    val outputTransform = session.previewView.outputTransform ?: return
    // Maps analysis-image coordinates into PreviewView coordinates; the guide view fills the same
    // parent, so recognitionRect is in the same space.
    val transform = runCatching {
      CoordinateTransform(sourceTransform, outputTransform)
    }.getOrNull() ?: return
    val recognitionRect = session.scanGuide.getRecognitionRect()
    // A line is kept only if its mapped box centre lies inside the guide's recognition rectangle;
    // a mapping failure drops the line.
    val lines = allLines.filter { line ->
      val boundingBox = line.boundingBox ?: return@filter false
      val mappedBox = RectF(boundingBox)
      runCatching { transform.mapRect(mappedBox) }.isSuccess &&
        recognitionRect.contains(mappedBox.centerX(), mappedBox.centerY())
    }
    // An empty result sends nothing and leaves lastTextSignature unchanged, so text that
    // disappears and returns unchanged is still suppressed.
    if (lines.isEmpty()) return

    // Skip the event when the line texts and their grid-quantized boxes
    // match the previously emitted frame.
    val signature = lines.joinToString("\u001F") { line ->
      val box = requireNotNull(line.boundingBox)
      // Coordinates are quantized to thousandths of the analysis extent, e.g. left 321 on width
      // 480 gives 321/480*1000 = 668.75, rounded to 669, so sub-grid jitter keeps the same
      // signature.
      listOf(
        line.text,
        quantizeCoordinate(box.left, analysisWidth),
        quantizeCoordinate(box.top, analysisHeight),
        quantizeCoordinate(box.width(), analysisWidth),
        quantizeCoordinate(box.height(), analysisHeight),
      ).joinToString("\u001E")
    }
    if (signature == session.lastTextSignature) return
    session.lastTextSignature = signature

    // Emitted coordinates are the raw analysis-image boxes; the preview mapping was used only for
    // filtering.
    val linesArray = Arguments.createArray()
    lines.forEach { line ->
      val box = line.boundingBox ?: return@forEach
      linesArray.pushMap(
        Arguments.createMap().apply {
          putString("text", line.text)
          putDouble("x", box.left.toDouble())
          putDouble("y", box.top.toDouble())
          putDouble("width", box.width().toDouble())
          putDouble("height", box.height().toDouble())
        },
      )
    }
    val event = Arguments.createMap().apply {
      putString("requestId", session.requestId)
      putArray("lines", linesArray)
    }
    emit("GarageLicenseLiveText", event)
  }

  /**
   * Idempotent through the identity check. activeSession is cleared first so dismiss listeners
   * fired by this teardown find no active session. Steps run in order: stop analysis, unbind the
   * camera, close the recognizer, stop the executor, dismiss the dialog.
   */
  private fun finishSession(session: ScanSession, reason: String?) {
    if (activeSession !== session) return
    activeSession = null
    // Each cleanup step is best effort and must not stop the ones after it.
    try {
      session.controller?.clearImageAnalysisAnalyzer()
    } catch (_: Exception) {
    }
    try {
      session.controller?.unbind()
    } catch (_: Exception) {
    }
    try {
      session.recognizer.close()
    } catch (_: Exception) {
    }
    try {
      session.executor.shutdown()
    } catch (_: Exception) {
    }
    try {
      session.dialog.dismiss()
    } catch (_: Exception) {
    }

    // A null reason is used for JavaScript-initiated stops, host teardown and failed starts, which
    // send no ended event.
    if (reason != null) {
      emit(
        "GarageLicenseLiveEnded",
        Arguments.createMap().apply {
          putString("requestId", session.requestId)
          putString("reason", reason)
        },
      )
    }
  }

  private fun emit(name: String, payload: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(name, payload)
  }

  private fun overlayBackground(activity: Activity): GradientDrawable {
    return GradientDrawable().apply {
      setColor(Color.argb(180, 0, 0, 0))
      cornerRadius = activity.dp(12).toFloat()
    }
  }

  private fun closeButtonBackground(): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(Color.argb(180, 0, 0, 0))
    }
  }

  /**
   * Truncates toward zero, e.g. 12 at density 2.75 gives 33 pixels.
   */
  private fun Activity.dp(value: Int): Int {
    return (value * resources.displayMetrics.density).toInt()
  }

  private fun quantizeCoordinate(value: Int, extent: Int): Int {
    // A zero or negative extent returns the raw value unquantized.
    if (extent <= 0) return value
    return ((value.toFloat() / extent) * SIGNATURE_GRID_UNITS).roundToInt()
  }

  /**
   * Per-session resources. Each session owns its executor, so shutting it down in finishSession
   * cannot affect a later session.
   */
  private class ScanSession(
    val requestId: String,
    val dialog: Dialog,
    val previewView: PreviewView,
    val guidanceView: TextView,
    val recognizer: TextRecognizer,
    val scanGuide: CredentialScanGuideView,
    val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    var controller: LifecycleCameraController? = null,
    var lastTextSignature: String? = null,
  )
}

/**
 * Number of signature grid steps across the full analysis width or height.
 */
private const val SIGNATURE_GRID_UNITS = 1_000
