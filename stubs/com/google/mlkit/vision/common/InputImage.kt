/*
 * Stand-in for ML Kit's InputImage (ML Kit runs only as Android native code): a picture and the
 * clockwise turn that makes it upright. Only the members this app calls.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
  companion object {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)

    /** A camera frame: its luminance plane, as a grey picture. */
    @JvmStatic
    fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
      val plane = image.planes[0]
      val buffer = plane.buffer
      val pixels = IntArray(image.width * image.height) { index ->
        val luma = buffer.get(
          (index / image.width) * plane.rowStride + (index % image.width) * plane.pixelStride
        ).toInt() and 0xFF
        (0xFF shl 24) or (luma shl 16) or (luma shl 8) or luma
      }
      val bitmap = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
      return InputImage(bitmap, rotationDegrees)
    }
  }
}
