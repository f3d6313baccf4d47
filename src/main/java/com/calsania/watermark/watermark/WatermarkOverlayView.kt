/*
 * Draws the watermark over its content through WatermarkRenderer.drawAuto and lets the user tap or
 * drag it. Every touch event recomputes the block bounds from the current data, fields and style.
 * A down inside the bounds, grown by a slop, claims the gesture. Moving past the slop rewrites
 * style with a Free centre, which redraws the view. Lifting the finger reports either a tap or the
 * final position.
 */
package com.calsania.watermark.watermark

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * 水印透明覆盖层：只负责"画水印 + 水印点击与拖动命中"。
 *
 * 命中区域复用 [WatermarkRenderer].computeBlockBounds 计算的水印方块。
 */
class WatermarkOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Each of these setters invalidates the view, so any change is redrawn on the next frame.
     */
    var data: WatermarkData = WatermarkData(); set(value) { field = value; invalidate() }
    var fields: WatermarkFields = WatermarkFields(); set(value) { field = value; invalidate() }
    var style: WatermarkStyle = WatermarkStyle(); set(value) { field = value; invalidate() }
    var watermarkEnabled = true; set(value) { field = value; invalidate() }

    /** 关闭时不处理水印拖动，触摸事件走默认处理。 */
    var dragEnabled = true

    var onWatermarkTapped: (() -> Unit)? = null
    var onDragFinished: ((WatermarkPosition.Free) -> Unit)? = null

    /**
     * The slop is 12 dp in pixels. It both enlarges the hit rectangle and sets how far a finger
     * must travel before a drag starts.
     */
    private val touchSlopPx = resources.displayMetrics.density * 12f
    private var dragging = false
    private var moved = false
    private var downX = 0f
    private var downY = 0f
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!watermarkEnabled) return
        WatermarkRenderer.drawAuto(canvas, width, height, data, fields, style)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When dragging or the watermark is off, the event gets default View handling and nothing
        // is claimed.
        if (!dragEnabled || !watermarkEnabled) return super.onTouchEvent(event)
        // When the renderer yields no bounds, there is nothing to hit and the event falls through
        // the same way.
        val block = WatermarkRenderer.computeBlockBounds(width, height, data, fields, style)
            ?: return super.onTouchEvent(event)
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val slop = RectF(
                    block.left - touchSlopPx,
                    block.top - touchSlopPx,
                    block.right + touchSlopPx,
                    block.bottom + touchSlopPx,
                )
                // A down outside the enlarged rectangle gets default handling, and that result is
                // returned.
                if (!slop.contains(event.x, event.y)) {
                    super.onTouchEvent(event)
                } else {
                    dragging = true
                    moved = false
                    downX = event.x
                    downY = event.y
                    // 命中水印即独占触摸，拖动期间父容器不再拦截事件。
                    parent?.requestDisallowInterceptTouchEvent(true)
                    // 记住按点到水印中心的偏移，拖动时水印不跳到手指下。
                    dragOffsetX = event.x - (block.left + block.right) / 2f
                    dragOffsetY = event.y - (block.top + block.bottom) / 2f
                    true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    super.onTouchEvent(event)
                } else {
                    // A zero-sized view is skipped, because the centre is divided by width and
                    // height.
                    if (width > 0 && height > 0) {
                        // Moved turns true only once, when the finger first passes the slop, and
                        // stays true. After that, even small movements keep tracking.
                        if (!moved && hypot(event.x - downX, event.y - downY) > touchSlopPx) {
                            moved = true
                        }
                        if (moved) {
                            // The offset keeps the grab point under the finger. For example, width
                            // 1000, x 620 and an offset of 20 give cx 0.6. Values are clamped to
                            // 0–1, and layout keeps the block inside the margins.
                            val cx = ((event.x - dragOffsetX) / width.toFloat()).coerceIn(0f, 1f)
                            val cy = ((event.y - dragOffsetY) / height.toFloat()).coerceIn(0f, 1f)
                            // Assigning style invalidates the view, and the next event's bounds
                            // are computed from this new position.
                            style = style.copy(position = WatermarkPosition.Free(cx, cy))
                        }
                    }
                    true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) {
                    super.onTouchEvent(event)
                } else {
                    // Clearing dragging here makes later events outside a new down fall back to
                    // default handling.
                    dragging = false
                    // If the finger never crossed the slop and was lifted, the gesture is reported as
                    // a tap, not a drag; a cancelled touch is neither.
                    if (!moved) {
                        if (event.actionMasked == MotionEvent.ACTION_UP) onWatermarkTapped?.invoke()
                    } else {
                        (style.position as? WatermarkPosition.Free)?.let { onDragFinished?.invoke(it) }
                    }
                    true
                }
            }
            else -> super.onTouchEvent(event)
        }
    }
}
