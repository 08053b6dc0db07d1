/*
 * Stand-in for ML Kit's on-device text recognizer, which runs only as Android native code. The
 * image, turned upright, goes to Debian's tesseract command (TSV output) on the recognizer's own
 * thread; the Task completes with the lines it found, or fails when Tesseract fails. Listeners
 * added without an executor run on the main thread, as ML Kit's do.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class TextRecognizer internal constructor() : Closeable {
  private val executor = Executors.newSingleThreadExecutor()

  fun process(image: InputImage): Task<Text> {
    val source = TaskCompletionSource<Text>()
    executor.execute {
      try {
        source.setResult(recognize(upright(image)))
      } catch (error: Exception) {
        source.setException(error)
      }
    }
    return source.task
  }

  override fun close() {
    executor.shutdown()
  }

  private fun upright(image: InputImage): Bitmap {
    if (image.rotationDegrees % 360 == 0) return image.bitmap
    val matrix = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
    return Bitmap.createBitmap(
      image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height, matrix, true
    )
  }

  private fun recognize(bitmap: Bitmap): Text {
    val file = File.createTempFile("ocr", ".png")
    try {
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      val process = ProcessBuilder("tesseract", file.path, "stdout", "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
      val rows = process.inputStream.bufferedReader().readLines()
      if (process.waitFor() != 0) throw IOException("tesseract failed")
      return parse(rows)
    } finally {
      file.delete()
    }
  }

  /**
   * TSV columns: level, page, block, paragraph, line, word, left, top, width, height, confidence,
   * text. Level 4 rows carry a line's box, level 5 rows its words.
   */
  private fun parse(rows: List<String>): Text {
    val boxes = LinkedHashMap<List<String>, Rect>()
    val words = HashMap<List<String>, MutableList<String>>()
    for (row in rows.drop(1)) {
      val cells = row.split('\t')
      if (cells.size < 12) continue
      val line = cells.subList(1, 5)
      when (cells[0]) {
        "4" -> {
          val (left, top, width, height) = cells.subList(6, 10).map(String::toInt)
          boxes[line] = Rect(left, top, left + width, top + height)
        }
        "5" -> if (cells[11].isNotBlank()) words.getOrPut(line) { mutableListOf() } += cells[11]
      }
    }
    val blocks = boxes.entries
      .filter { words[it.key] != null }
      .groupBy { it.key.subList(0, 2) }
      .values
      .map { lines ->
        Text.TextBlock(lines.map { Text.Line(words.getValue(it.key).joinToString(" "), it.value) })
      }
    return Text(blocks)
  }
}
