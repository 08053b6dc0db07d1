/*
 * Draws a camera-overlay guide: a white rounded card outline centred horizontally and slightly
 * above mid-height, plus yellow highlight boxes placed at fixed fractions of that card. Every
 * rectangle is recomputed from the view's current width and height on each call, so nothing is
 * cached between layouts. In registration mode one target box is drawn and reported as the
 * recognition area; otherwise two boxes are drawn and the whole card is the recognition area.
 */
package am.listmobile

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class CredentialScanGuideView(
  activity: Activity,
  private val showsRegistrationTarget: Boolean,
) : View(activity) {
  /**
   * Width-to-height ratio of the card outline; every box below scales with the card derived from
   * it.
   */
  private val cardAspectRatio = 1.586f
  private val cardRadius = activity.dp(12).toFloat()
  private val targetRadius = activity.dp(6).toFloat()

  private val cardPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      style = Paint.Style.STROKE
      strokeWidth = activity.dp(2).toFloat()
    }
  private val targetPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.YELLOW
      style = Paint.Style.STROKE
      strokeWidth = activity.dp(3).toFloat()
    }

  /**
   * Covers the card's lower-right corner, from 71% to 96% across and 82% to 96% down.
   */
  fun getTargetRect(): RectF {
    val card = getCardRect()
    return RectF(
      card.left + card.width() * 0.71f,
      card.top + card.height() * 0.82f,
      card.left + card.width() * 0.96f,
      card.top + card.height() * 0.96f,
    )
  }

  /**
   * Lets callers match exactly what onDraw highlights: the single target in registration mode,
   * otherwise the whole card.
   */
  fun getRecognitionRect(): RectF = if (showsRegistrationTarget) getTargetRect() else getCardRect()

  private fun getLicenseExpiryRect(): RectF {
    val card = getCardRect()
    return RectF(
      card.left + card.width() * 0.52f,
      card.top + card.height() * 0.48f,
      card.left + card.width() * 0.74f,
      card.top + card.height() * 0.57f,
    )
  }

  private fun getLicenseNumberRect(): RectF {
    val card = getCardRect()
    return RectF(
      card.left + card.width() * 0.73f,
      card.top + card.height() * 0.87f,
      card.left + card.width() * 0.97f,
      card.top + card.height() * 0.97f,
    )
  }

  private fun getCardRect(): RectF {
    // Width is the smaller of 88% of view width and what 44% of view height allows at the card
    // ratio; e.g. a 1000x2000 view gives min(880, 1395.7) = 880 wide and about 554.9 tall.
    val preferredWidth = minOf(width * 0.88f, height * 0.44f * cardAspectRatio)
    val preferredHeight = preferredWidth / cardAspectRatio
    // The card's vertical centre sits at 47% of the view height.
    val centerY = height * 0.47f
    return RectF(
      width / 2f - preferredWidth / 2f,
      centerY - preferredHeight / 2f,
      width / 2f + preferredWidth / 2f,
      centerY + preferredHeight / 2f,
    )
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val card = getCardRect()
    canvas.drawRoundRect(card, cardRadius, cardRadius, cardPaint)
    val targetRects =
      if (showsRegistrationTarget) {
        listOf(getTargetRect())
      } else {
        listOf(getLicenseExpiryRect(), getLicenseNumberRect())
      }
    targetRects.forEach { rect ->
      canvas.drawRoundRect(rect, targetRadius, targetRadius, targetPaint)
    }
  }

  // Converts density-independent pixels to whole screen pixels.
  private fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
