/*
 * Adds horizontal padding before the first item and after the last item of a RecyclerView. After
 * the children are drawn, it paints a solid-colour rectangle over any part of the first or last
 * visible item that reaches into that padding band at either edge. Offsets are set in
 * getItemOffsets, and masking happens in onDrawOver. Masking needs a LinearLayoutManager; with any
 * other layout manager nothing is painted.
 */
package tv.renlera.fxconverter.trimmer.f

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.renlera.fxconverter.log.Logger

/**
 * Pads the first and last items by [offset] and masks the area outside the item strip with [color].
 */
class EdgeMaskDecoration(private val offset: Int, @ColorInt private val color: Int) : RecyclerView.ItemDecoration() {
  private val paint: Paint = Paint()

  /**
   * One Paint is shared by every mask rectangle, so its colour and anti-aliasing are set once
   * here.
   */
  init {
    paint.color = color
    paint.isAntiAlias = true
  }

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    super.getItemOffsets(outRect, view, parent, state)

    // Without an adapter the item count needed for the last-position check is unknown, so no
    // offset is set.
    val adapter = parent.adapter ?: return
    val position: Int
    Logger.logDebugDefault("\uD83D\uDE00 getItemOffsets(): pos=${parent.getChildAdapterPosition(view)}")

    position = parent.getChildAdapterPosition(view)
    // A when stops at its first matching branch, so with a single item only the left offset is
    // applied.
    when (position) {
      0 -> {
        Logger.logDebugDefault("\uD83D\uDE00 getItemOffsets(): pos=0, outRect.left=$offset")
        outRect.left = offset
      }

      adapter.itemCount - 1 -> {
        Logger.logDebugDefault("\uD83D\uDE00 getItemOffsets(): pos=${adapter.itemCount - 1}, outRect.right=$offset")
        outRect.right = offset
      }
    }
  }

  override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    super.onDraw(c, parent, state)
    // Only a LinearLayoutManager provides the first and last visible position lookups used below,
    // so other managers get no mask.
    val layoutManager = parent.layoutManager as? LinearLayoutManager

    if (null != layoutManager) {
      drawStartMask(c, parent, layoutManager)
      drawEndMask(c, parent, layoutManager)
    }
  }

  private fun drawStartMask(c: Canvas, parent: RecyclerView, layoutManager: LinearLayoutManager) {
    val pos = layoutManager.findFirstVisibleItemPosition()
    val firstItemView = layoutManager.findViewByPosition(pos) ?: return

    // The band runs from the item's left edge to offset. With offset 100 and left -30 this is a
    // 130px band; an unscrolled first item sits at left 100, so nothing is drawn.
    drawMask(c, parent, firstItemView.left.toFloat(), offset.toFloat())
  }

  private fun drawEndMask(c: Canvas, parent: RecyclerView, layoutManager: LinearLayoutManager) {
    val pos = layoutManager.findLastVisibleItemPosition()
    val lastItemView = layoutManager.findViewByPosition(pos) ?: return

    // With width 1080 and offset 100 the band starts at 980, so a last item ending at 1050 gets a
    // 70px mask.
    drawMask(c, parent, (parent.width - offset).toFloat(), lastItemView.right.toFloat())
  }

  private fun drawMask(c: Canvas, parent: RecyclerView, left: Float, right: Float) {
    // An empty or inverted band means the item does not reach into the padding, so nothing is
    // drawn; vertically the mask covers the parent's height between its top and bottom padding.
    if (right > left) {
      val top = parent.paddingTop.toFloat()
      val bottom = parent.height.toFloat() - parent.paddingBottom
      c.drawRect(left, top, right, bottom, paint)
    }
  }
}
