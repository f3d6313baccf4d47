package com.calsania.watermark.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import kotlin.math.roundToInt

/** 拍照结果的位图处理：按 EXIF 摆正、镜像、按比例居中裁剪。 */
object BitmapUtils {

    /** 解码相机 JPEG，并按其 EXIF 方向转正；无法解码时返回 null。 */
    fun decodeCapturedJpeg(bytes: ByteArray): Bitmap? {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val orientation = runCatching {
            ExifInterface(bytes.inputStream())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** 左右镜像（前摄成片与取景一致）。 */
    fun mirrorHorizontally(bitmap: Bitmap): Bitmap {
        val matrix = Matrix().apply { setScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** 居中裁剪到 宽/高 = [aspect]；比例无效或位图为空时返回 null。 */
    fun cropToAspect(bitmap: Bitmap, aspect: Float): Bitmap? {
        if (aspect <= 0f || bitmap.width <= 0 || bitmap.height <= 0) return null
        val w = bitmap.width
        val h = bitmap.height
        val (cropW, cropH) = if (w.toFloat() / h > aspect) {
            (h * aspect).roundToInt().coerceIn(1, w) to h
        } else {
            w to (w / aspect).roundToInt().coerceIn(1, h)
        }
        if (cropW == w && cropH == h) return bitmap
        return Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH)
    }
}
