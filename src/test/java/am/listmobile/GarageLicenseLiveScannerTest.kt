/*
 * Drives GarageLicenseLiveScannerModule through JavaScriptSide with no camera frames. With CAMERA
 * granted, startScanner resolves null and shows a dialog that stacks the preview, the guide frame,
 * the guidance text and the close button. A second start while one is open is rejected, and
 * updateGuidance only acts for the open request id. Closing with the button emits one
 * GarageLicenseLiveEnded event with reason "cancelled", while stopScanner closes without one.
 * Without the permission the start is rejected and no dialog is ever made.
 */
package am.listmobile

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** No camera exists here, so no frame reaches recognition: the session around it is what runs. */
@RunWith(RobolectricTestRunner::class)
class GarageLicenseLiveScannerTest {
  /**
   * Built from an empty Intent, so no launch arguments apply. Each test wraps it in its own
   * JavaScriptSide.
   */
  private val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()

  /**
   * Returns which Promise method ran and its arguments. For example, a successful start gives
   * "resolve" to [null].
   */
  private fun start(js: JavaScriptSide, requestId: String): Pair<String, List<Any?>> {
    val promise = mock(Promise::class.java)
    js.module<GarageLicenseLiveScannerModule>("GarageLicenseLiveScanner")
      .startScanner(requestId, "Fit the licence in the frame", "Close", "registration", promise)
    return js.settled(promise)
  }

  /**
   * Runs work posted to the main looper, so queued view updates have landed before the assertions
   * read them.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun sessionShowsTakesGuidanceAndEndsOnClose() {
    shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
    JavaScriptSide(main).use { js ->
      assertEquals("resolve" to listOf<Any?>(null), start(js, "r1"))
      val dialog = ShadowDialog.getLatestDialog()
      assertTrue(dialog.isShowing)
      // The overlay's children are read by position (0 preview, 1 guide, 2 text, 3 button), so
      // reordering them breaks these casts.
      val root = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
      assertTrue(root.getChildAt(0) is PreviewView)
      assertTrue(root.getChildAt(1) is CredentialScanGuideView)
      val guidance = root.getChildAt(2) as TextView
      val close = root.getChildAt(3) as ImageButton
      assertEquals("Fit the licence in the frame", guidance.text.toString())
      assertEquals("Close", close.contentDescription)

      // r1 is still open, so r2 is refused and r1's dialog stays as it was.
      assertEquals(
        "reject" to listOf("live_scan_busy", "A licence scan is already open"),
        start(js, "r2"),
      )
      val scanner = js.module<GarageLicenseLiveScannerModule>("GarageLicenseLiveScanner")
      // r2 was refused, so its text must not show. Only the r1 update, posted after it, reaches
      // the view.
      scanner.updateGuidance("r2", "Not this one")
      scanner.updateGuidance("r1", "Move closer")
      idle()
      assertEquals("Move closer", guidance.text.toString())

      close.performClick()
      idle()
      assertFalse(dialog.isShowing)
      // Exactly one event is recorded, carrying the id of the session that was open.
      assertEquals(
        listOf("GarageLicenseLiveEnded" to JavaOnlyMap.of("requestId", "r1", "reason", "cancelled")),
        js.events,
      )
    }
  }

  @Test
  fun stopScannerClosesWithoutAnEndedEvent() {
    shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
    JavaScriptSide(main).use { js ->
      start(js, "r1")
      val stopped = mock(Promise::class.java)
      js.module<GarageLicenseLiveScannerModule>("GarageLicenseLiveScanner").stopScanner("r1", stopped)
      assertEquals("resolve" to listOf<Any?>(null), js.settled(stopped))
      assertFalse(ShadowDialog.getLatestDialog().isShowing)
      // Stopping from JavaScript settles the promise but sends no ended event, unlike the close
      // button.
      assertTrue(js.events.isEmpty())
    }
  }

  @Test
  fun withoutCameraPermissionNothingShows() {
    JavaScriptSide(main).use { js ->
      assertEquals("reject" to listOf("camera_permission", "Camera access was denied"), start(js, "r1"))
    }
    // Asserted after the context is closed. Null means no dialog was created at any point in this
    // test.
    assertNull(ShadowDialog.getLatestDialog())
  }
}
