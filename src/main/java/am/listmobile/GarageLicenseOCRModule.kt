/*
 * Reads text from a photo file with ML Kit for JavaScript and resolves a promise with one map per
 * recognized line. The path is checked and the bitmap decoded. The image is then turned upright by
 * combining its EXIF orientation with the caller's extra quarter turns, and handed to the
 * recognizer. Results and failures arrive asynchronously through listeners, and both bitmaps are
 * recycled once recognition completes or setup throws.
 */
package am.listmobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.io.File

class GarageLicenseOCRModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * The recognizer is built only on first use. Keeping the Lazy lets invalidate check
   * isInitialized, so it never builds a recognizer just to close it.
   */
  private val recognizerDelegate =
    lazy { GarageLicenseMlKit.createTextRecognizer(reactApplicationContext) }

  private val recognizer: TextRecognizer
    get() = recognizerDelegate.value

  override fun getName(): String = "GarageLicenseOCR"

  @ReactMethod
  fun recognizeText(imagePath: String, quarterTurns: Int, promise: Promise) {
    // Only 0 to 3 is accepted, so the extra rotation is always 0, 90, 180 or 270 degrees.
    if (quarterTurns !in 0..3) {
      promise.reject("scan_ocr_failed", "Invalid image orientation")
      return
    }

    val imageFile = (
      if (imagePath.startsWith("file://")) Uri.parse(imagePath).path else imagePath
      )?.let(::File)
    if (imageFile == null || !imageFile.isFile) {
      promise.reject("scan_ocr_failed", "The photo is unavailable")
      return
    }

    var sourceBitmap: Bitmap? = null
    var image: Bitmap? = null
    try {
      val decodeOptions = BitmapFactory.Options().apply {
        // RGB_565 stores two bytes per pixel instead of four, which halves memory for large camera
        // photos.
        inPreferredConfig = Bitmap.Config.RGB_565
      }
      sourceBitmap =
        BitmapFactory.decodeFile(imageFile.absolutePath, decodeOptions)
          ?: throw IllegalArgumentException("Could not decode photo")
      // Unreadable EXIF is not fatal, because the photo is then treated as normally oriented.
      val exif = try {
        ExifInterface(imageFile.absolutePath)
      } catch (_: Exception) {
        null
      }
      val orientation = exif?.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
      ) ?: ExifInterface.ORIENTATION_NORMAL
      val exifRotation = Matrix().apply {
        when (orientation) {
          ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
          ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
          ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
          ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> preScale(-1f, 1f)
          ExifInterface.ORIENTATION_FLIP_VERTICAL -> preScale(1f, -1f)
          ExifInterface.ORIENTATION_TRANSPOSE -> {
            postRotate(90f)
            postScale(-1f, 1f)
          }
          ExifInterface.ORIENTATION_TRANSVERSE -> {
            postRotate(270f)
            postScale(-1f, 1f)
          }
        }
      }
      val rotation = Matrix().apply {
        postRotate(quarterTurns * 90f)
      }
      // EXIF correction first, then the requested extra quarter turns
      val matrix = Matrix()
      matrix.postConcat(exifRotation)
      // For example, EXIF ROTATE_90 with quarterTurns 1 gives 90 then 90, a 180 degree turn in
      // total.
      matrix.postConcat(rotation)
      // An identity matrix reuses the decoded bitmap, so image and sourceBitmap can be the same
      // object, which the recycle checks rely on.
      image = if (matrix.isIdentity) {
        sourceBitmap
      } else {
        Bitmap.createBitmap(
          sourceBitmap,
          0,
          0,
          sourceBitmap.width,
          sourceBitmap.height,
          matrix,
          true
        )
      }
      // Zero degrees are passed because the pixels are already upright, so x, y, width and height
      // are in the rotated bitmap's coordinates.
      val input = InputImage.fromBitmap(image, 0)

      recognizer.process(input)
        .addOnSuccessListener { text ->
          val blocks = Arguments.createArray()
          val lines = text.textBlocks.flatMap { it.lines }
          for (line in lines) {
            // Lines without a bounding box are dropped.
            val bounds = line.boundingBox ?: continue
            val block = Arguments.createMap()
            block.putString("text", line.text)
            block.putDouble("x", bounds.left.toDouble())
            block.putDouble("y", bounds.top.toDouble())
            block.putDouble("width", bounds.width().toDouble())
            block.putDouble("height", bounds.height().toDouble())
            blocks.pushMap(block)
          }
          promise.resolve(blocks)
        }
        .addOnFailureListener { error ->
          promise.reject("scan_ocr_failed", "Could not read photo", error)
        }
        .addOnCompleteListener {
          if (image !== sourceBitmap) {
            image?.recycle()
          }
          sourceBitmap?.recycle()
        }
    } catch (error: Exception) {
      if (image !== sourceBitmap) {
        image?.recycle()
      }
      sourceBitmap?.recycle()
      promise.reject("scan_ocr_failed", "Could not read photo", error)
    } catch (error: OutOfMemoryError) {
      if (image !== sourceBitmap) {
        image?.recycle()
      }
      sourceBitmap?.recycle()
      promise.reject("scan_ocr_failed", "Not enough memory to read photo", error)
    }
  }

  override fun invalidate() {
    if (recognizerDelegate.isInitialized()) {
      recognizer.close()
    }
    super.invalidate()
  }
}
