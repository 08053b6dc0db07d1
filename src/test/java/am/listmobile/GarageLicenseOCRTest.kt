/*
 * Checks GarageLicenseOCRModule.recognizeText on real JPEG files. Two known lines are drawn on a
 * white canvas, then the photo is stored turned or mirrored and tagged with an EXIF orientation.
 * The promise must resolve to one array of line maps in top-to-bottom order, with text, x, y and
 * height in upright coordinates. So the module must combine the EXIF orientation with the caller's
 * quarter turns. Bad input rejects with "scan_ocr_failed" and a message that tells which check
 * failed.
 */
package am.listmobile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarageLicenseOCRTest {
  private val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()

  /**
   * quarterTurns is passed through unchanged. These tests use 0 and 3 as accepted values and show
   * that 4 is rejected.
   */
  private fun recognize(js: JavaScriptSide, path: String, quarterTurns: Int): Pair<String, List<Any?>> {
    val promise = mock(Promise::class.java)
    js.module<GarageLicenseOCRModule>("GarageLicenseOCR").recognizeText(path, quarterTurns, promise)
    return js.settled(promise)
  }

  @Test
  fun readsTheLinesOfATurnedPhoto() {
    // Stored upright, but its EXIF says to turn it a quarter: three more quarter turns undo that.
    readsTheLines(ExifInterface.ORIENTATION_ROTATE_90, 3, Matrix())
    // Stored mirrored across its diagonal, as its EXIF says.
    val transpose = Matrix().apply { setValues(floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)) }
    readsTheLines(ExifInterface.ORIENTATION_TRANSPOSE, 0, transpose)
  }

  private fun readsTheLines(orientation: Int, quarterTurns: Int, stored: Matrix) {
    val photo = File.createTempFile("licence", ".jpg")
    // Upright layout: 900×360, 72px black text starting at x=60, with baselines at y=130 and
    // y=280.
    val upright = Bitmap.createBitmap(900, 360, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 72f }
    Canvas(upright).apply {
      drawColor(Color.WHITE)
      drawText("AB 123 CD", 60f, 130f, paint)
      drawText("12.05.2027", 60f, 280f, paint)
    }
    // The identity matrix keeps the 900×360 size. The transpose swaps the axes, giving a 360×900
    // bitmap that only the EXIF tag makes upright again.
    val bitmap = Bitmap.createBitmap(upright, 0, 0, 900, 360, stored, true)
    photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    // Bitmap.compress wrote the file first, so the orientation tag is added afterwards by
    // rewriting the saved file's attributes.
    ExifInterface(photo.path).apply {
      setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
      saveAttributes()
    }

    val (method, arguments) = JavaScriptSide(main).use { recognize(it, photo.path, quarterTurns) }
    assertEquals("resolve", method)
    // The single resolve argument is a JavaOnlyArray of JavaOnlyMaps, because JavaScriptSide makes
    // Arguments create those.
    val lines = (arguments.single() as JavaOnlyArray).toArrayList().map { (it as JavaOnlyMap).toHashMap() }
    assertEquals(listOf("AB 123 CD", "12.05.2027"), lines.map { it["text"] })
    lines.zip(listOf(130.0, 280.0)).forEach { (line, baseline) ->
      val top = line["y"] as Double
      assertTrue(line["x"] as Double in 40.0..80.0)
      // Boxes are checked loosely. For the first line, x must be in 40..80 around the drawn 60,
      // top in 50..130, and top+height at least 125, so the box reaches within 5px of the
      // baseline.
      assertTrue(top in baseline - 80..baseline && baseline <= top + (line["height"] as Double) + 5)
    }
  }

  @Test
  fun rejectsWhatItCannotRead() {
    // It has a .jpg name but text contents, so only decoding can reject it.
    val notAPhoto = File.createTempFile("notes", ".jpg").apply { writeText("not an image") }
    JavaScriptSide(main).use { js ->
      assertEquals(
        "reject" to listOf("scan_ocr_failed", "Invalid image orientation"),
        recognize(js, notAPhoto.path, 4),
      )
      // A missing file gets its own message, distinct from a file that exists but cannot be
      // decoded.
      assertEquals(
        "reject" to listOf("scan_ocr_failed", "The photo is unavailable"),
        recognize(js, notAPhoto.path + ".missing", 0),
      )
      for (path in listOf(notAPhoto.path, "file://" + notAPhoto.path)) {
        val (method, arguments) = recognize(js, path, 0)
        // Only the code and message are compared. Any further reject arguments are not checked.
        assertEquals("reject" to listOf("scan_ocr_failed", "Could not read photo"), method to arguments.take(2))
      }
    }
  }
}
