/*
 * Stand-in for ML Kit's recognized Text: blocks of lines, each line with its text and its box in
 * the upright image's coordinates.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)

  class Line(val text: String, val boundingBox: Rect?)
}
