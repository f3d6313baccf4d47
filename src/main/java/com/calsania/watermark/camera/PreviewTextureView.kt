/*
 * TextureView that sizes itself from an upright width/height ratio. Setting uprightAspect triggers
 * a new layout pass. onMeasure then scales the view to cover the offered space, so one dimension
 * may measure larger than the spec and overflow. Without a positive ratio, the view takes the
 * offered size as is.
 */
package com.calsania.watermark.camera

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import kotlin.math.roundToInt

/**
 * A TextureView whose measured frame always matches the camera's active picture aspect.
 */
class PreviewTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {

    /**
     * Expects a positive width/height ratio, and 0 or below means use the spec size. Layout is
     * requested only when the value actually changes.
     */
    var uprightAspect: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val aspect = uprightAspect
        // Sizes are clamped to at least 1, so a zero spec never yields a 0x0 view.
        if (aspect <= 0f) {
            setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1),
                View.MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(1)
            )
            return
        }

        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec).toFloat()
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec).toFloat()
        // Cover the available space while preserving this aspect.
        val preview = PreviewFit.coverSize(maxWidth, maxHeight, aspect)
        // Reached when a spec size is 0, since coverSize then returns 0x0.
        if (preview.width <= 0f || preview.height <= 0f) {
            setMeasuredDimension(maxWidth.toInt().coerceAtLeast(1), maxHeight.toInt().coerceAtLeast(1))
            return
        }

        setMeasuredDimension(
            preview.width.roundToInt().coerceAtLeast(1),
            preview.height.roundToInt().coerceAtLeast(1)
        )
    }
}
