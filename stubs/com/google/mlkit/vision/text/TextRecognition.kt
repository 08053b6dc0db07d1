/*
 * Stand-in for ML Kit's TextRecognition entry point: hands out a recognizer backed by Tesseract.
 */
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
