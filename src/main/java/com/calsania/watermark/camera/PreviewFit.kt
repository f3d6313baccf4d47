/*
 * Pure geometry for sizing a camera preview. uprightAspect turns buffer dimensions and sensor
 * rotation into a width/height ratio. coverSize and containSize then scale a box of that ratio to
 * fill or fit an area. All three return zero on non-positive input instead of dividing by it.
 */
package com.calsania.watermark.camera

object PreviewFit {

    /**
     * Resolve the real-time preview aspect in the same upright orientation used by the UI.
     * A 1920x1080 landscape buffer on a portrait phone (sensorOrientation 90) is 9:16.
     */
    fun uprightAspect(bufferWidth: Int, bufferHeight: Int, sensorOrientation: Int): Float {
        if (bufferWidth <= 0 || bufferHeight <= 0) return 0f
        // Orientations 90 and 270 swap width and height, while 0 and 180 keep them.
        val rotated = sensorOrientation % 180 == 90
        val uprightWidth = if (rotated) bufferHeight else bufferWidth
        val uprightHeight = if (rotated) bufferWidth else bufferHeight
        return uprightWidth.toFloat() / uprightHeight
    }

    fun coverSize(availableWidth: Float, availableHeight: Float, targetAspect: Float): SizeF {
        if (availableWidth <= 0f || availableHeight <= 0f || targetAspect <= 0f) {
            return SizeF(0f, 0f)
        }
        val availableAspect = availableWidth / availableHeight
        // Cover keeps the full width of a wider area, so the height overflows: 1200x1920 with
        // aspect 0.5625 gives 1200x2133.
        return if (availableAspect > targetAspect) {
            SizeF(availableWidth, availableWidth / targetAspect)
        } else {
            SizeF(availableHeight * targetAspect, availableHeight)
        }
    }

    fun containSize(availableWidth: Float, availableHeight: Float, targetAspect: Float): SizeF {
        if (availableWidth <= 0f || availableHeight <= 0f || targetAspect <= 0f) {
            return SizeF(0f, 0f)
        }
        val availableAspect = availableWidth / availableHeight
        // Contain makes the opposite choice: a wider area keeps its full height, and the width
        // shrinks to height times aspect.
        return if (availableAspect > targetAspect) {
            SizeF(availableHeight * targetAspect, availableHeight)
        } else {
            SizeF(availableWidth, availableWidth / targetAspect)
        }
    }
}
