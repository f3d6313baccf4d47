/*
 * Draws a captured bitmap fitted and centred in the view, then draws the watermark through
 * WatermarkRenderer in the image area's own coordinates and outlines the block with a dashed
 * rounded frame. Touch input either drags the block, turning the finger position into a normalized
 * Free centre, or pinches to scale the text size. Both gestures change only the local style while
 * they run and report once at the end. imageRect is written by onDraw and read by onTouchEvent, so
 * touches are ignored until a frame has been drawn. Every property setter invalidates, so
 * replacing style during a gesture redraws at once.
 */
package com.calsania.watermark.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.calsania.watermark.camera.PreviewFit
import com.calsania.watermark.watermark.WatermarkData
import com.calsania.watermark.watermark.WatermarkFields
import com.calsania.watermark.watermark.WatermarkPosition
import com.calsania.watermark.watermark.WatermarkRenderer
import com.calsania.watermark.watermark.WatermarkStyle

/**
 * 拍照后预览/编辑视图：显示带水印的图，并支持拖动/双指缩放水印。
 *
 * 水印在本控件上实时绘制；缩放仅调字号（[onTextSizeChanged] 通知 Activity 落盘），
 * 拖动松手结束后通过 [onPositionChanged] 回传自由位置。
 */
class CaptureReviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var bitmap: Bitmap? = null
        set(value) { field = value; invalidate() }
    var data: WatermarkData = WatermarkData()
        set(value) { field = value; invalidate() }
    var fields: WatermarkFields = WatermarkFields()
        set(value) { field = value; invalidate() }
    var style: WatermarkStyle = WatermarkStyle()
        set(value) { field = value; invalidate() }
    var watermarkEnabled: Boolean = true
        set(value) { field = value; invalidate() }

    /**
     * Called once per drag, on ACTION_UP or ACTION_CANCEL after the finger has passed the slop,
     * and never during movement.
     */
    var onPositionChanged: ((WatermarkPosition.Free) -> Unit)? = null
    /**
     * Called once per pinch, and only when the size differs from the last reported size by more
     * than 0.01.
     */
    var onTextSizeChanged: ((Float) -> Unit)? = null
    /** 水印在预览里被点一下（未拖动）时回调。 */
    var onWatermarkTapped: (() -> Unit)? = null

    /**
     * Screen rectangle the bitmap was last drawn into; it stays empty until the first successful
     * onDraw.
     */
    private val imageRect = RectF()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 3f
        pathEffect = DashPathEffect(floatArrayOf(16f, 12f), 0f)
    }
    private val dashOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // 半透明黑色轮廓衬底，确保白色在亮区仍可见。
        style = Paint.Style.STROKE
        color = 0x99000000.toInt()
        strokeWidth = 6f
        pathEffect = DashPathEffect(floatArrayOf(16f, 12f), 0f)
    }

    // 触摸状态：拖动与双指缩放二选一。
    private var dragging = false
    private var moved = false
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * Used both to enlarge the hit area and as the distance a press must travel before it becomes
     * a drag; at density 3 it is 48px.
     */
    private val touchSlopPx = 16f * resources.displayMetrics.density
    private var scaling = false
    private var scaleStartDistance = 0f
    private var scaleStartTextSize = 0f
    /**
     * Baseline for deciding whether a finished pinch changed the size enough to report.
     */
    private var reportedTextSize = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        if (width <= 0 || height <= 0 || bmp.width <= 0 || bmp.height <= 0) return
        val baseAspect = bmp.width.toFloat() / bmp.height.toFloat()
        val size = PreviewFit.containSize(width.toFloat(), height.toFloat(), baseAspect)
        if (size.width <= 0f || size.height <= 0f) return
        // The fitted size is centred, e.g. a 1080×810 result in a 1080×1920 view gives left 0 and
        // top 555.
        val left = (width - size.width) / 2f
        val top = (height - size.height) / 2f
        imageRect.set(left, top, left + size.width, top + size.height)
        canvas.drawBitmap(bmp, null, imageRect, bitmapPaint)

        if (!watermarkEnabled) return
        // 水印按图片区域尺寸计算，再整体平移到图片绘制区域。
        val bw = imageRect.width().toInt()
        val bh = imageRect.height().toInt()
        // The block is in image-area coordinates, which is why the canvas is translated before
        // drawing and the hit test adds imageRect.left and top; a null block skips both watermark
        // and outline.
        val block = WatermarkRenderer.computeBlockBounds(bw, bh, data, fields, style) ?: return
        canvas.save()
        canvas.translate(imageRect.left, imageRect.top)
        WatermarkRenderer.drawAuto(canvas, bw, bh, data, fields, style)
        // 虚线外框：挪位置的视觉线索。
        val radius = (block.height() * 0.1f).coerceIn(4f, 24f)
        val outline = RectF(block)
        // A negative inset grows the outline by the 6px stroke on every side so the dashes sit
        // outside the block.
        val inset = -dashOutlinePaint.strokeWidth
        outline.inset(inset, inset)
        val outlinePath = Path().apply {
            addRoundRect(outline, radius, radius, Path.Direction.CW)
        }
        // The wide dark stroke is drawn first, then the thin white dashes on top; both use the
        // same dash pattern and phase, so they line up.
        canvas.drawPath(outlinePath, dashOutlinePaint)
        canvas.drawPath(outlinePath, dashPaint)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!watermarkEnabled) return super.onTouchEvent(event)
        val bmp = bitmap ?: return super.onTouchEvent(event)
        if (bmp.width <= 0 || imageRect.isEmpty) return super.onTouchEvent(event)
        val bw = imageRect.width().toInt()
        val bh = imageRect.height().toInt()

        // 双指：缩放水印字号。
        if (event.pointerCount >= 2 || scaling) {
            handlePinch(event)
            return true
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val block = WatermarkRenderer.computeBlockBounds(bw, bh, data, fields, style)
                    ?: return super.onTouchEvent(event)
                val hit = RectF(
                    imageRect.left + block.left - touchSlopPx, imageRect.top + block.top - touchSlopPx,
                    imageRect.left + block.right + touchSlopPx, imageRect.top + block.bottom + touchSlopPx,
                )
                // Presses outside the enlarged block fall through, so the view claims only
                // gestures that start on the watermark.
                if (!hit.contains(event.x, event.y)) return super.onTouchEvent(event)
                dragging = true
                moved = false
                downX = event.x
                downY = event.y
                // 记录“手指相对块中心”的偏移，移动时保持该偏移，避免瞬移。
                val cx = imageRect.left + (block.left + block.right) / 2f
                val cy = imageRect.top + (block.top + block.bottom) / 2f
                dragOffsetX = event.x - cx
                dragOffsetY = event.y - cy
                // 阻止父容器拦截后续触摸事件。
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return super.onTouchEvent(event)
                if (!moved) {
                    // 未超出触摸阈值前不挪动水印。
                    if (Math.hypot(
                            (event.x - downX).toDouble(), (event.y - downY).toDouble()
                        ).toFloat() <= touchSlopPx
                    ) return true
                    moved = true
                }
                // 拖动中只更新本地 style；持久化在松手时回调。
                // 水印块中心 = 手指 - dragOffset；据此反解 center 归一化坐标。
                val cx = ((event.x - dragOffsetX - imageRect.left) / imageRect.width()).coerceIn(0f, 1f)
                val cy = ((event.y - dragOffsetY - imageRect.top) / imageRect.height()).coerceIn(0f, 1f)
                style = style.copy(position = WatermarkPosition.Free(cx, cy))
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return super.onTouchEvent(event)
                dragging = false
                if (!moved) {
                    // 没怎么动且抬起 = 单击；被系统取消的触摸不算。
                    if (event.actionMasked == MotionEvent.ACTION_UP) onWatermarkTapped?.invoke()
                } else {
                    // 松手：把本次拖动凝结成一次持久化。
                    (style.position as? WatermarkPosition.Free)?.let { onPositionChanged?.invoke(it) }
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun handlePinch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                scaling = true
                // Clears dragging so a finger left on screen after the pinch does not resume a
                // drag.
                dragging = false
                scaleStartDistance = pointerDistance(event)
                scaleStartTextSize = style.textSizeSp
                reportedTextSize = style.textSizeSp
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (scaling) {
                val d = pointerDistance(event)
                // Distances of 1px or less are skipped, which avoids dividing by zero or scaling
                // from a near-zero start.
                if (scaleStartDistance > 1f && d > 1f) {
                    // Size scales with the ratio of finger spread, e.g. 14 at 200px becomes 21 at
                    // 300px, then it is clamped to the style limits.
                    val newSize = (scaleStartTextSize * (d / scaleStartDistance)).coerceIn(WatermarkStyle.MIN_TEXT_SIZE, WatermarkStyle.MAX_TEXT_SIZE)
                    // 缩放实时反馈直接改本地 style（invalidate）；持久化推迟到缩放结束。
                    if (newSize != style.textSizeSp) {
                        style = style.copy(textSizeSp = newSize)
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> if (scaling) {
                scaling = false
                if (kotlin.math.abs(style.textSizeSp - reportedTextSize) > 0.01f) {
                    reportedTextSize = style.textSizeSp
                    onTextSizeChanged?.invoke(style.textSizeSp)
                }
            }
        }
    }

    private fun pointerDistance(event: MotionEvent): Float {
        // Returns 0 with fewer than two pointers, and the 1px check in handlePinch then ignores
        // it.
        if (event.pointerCount < 2) return 0f
        return Math.hypot(
            (event.getX(0) - event.getX(1)).toDouble(), (event.getY(0) - event.getY(1)).toDouble()
        ).toFloat()
    }
}
