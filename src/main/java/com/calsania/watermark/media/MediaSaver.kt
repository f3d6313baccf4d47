package com.calsania.watermark.media

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 写入系统相册（MediaStore，Pictures / Movies 下的应用目录）。 */
object MediaSaver {

    private const val FOLDER = "WatermarkCamera"
    private const val JPEG_QUALITY = 95

    /** 把 [bitmap] 以 JPEG 存入相册，返回其 Uri；失败返回 null（半成品条目会被删掉）。 */
    fun save(context: Context, bitmap: Bitmap, displayName: String): Uri? {
        val resolver = context.contentResolver
        val uri = insertPending(
            context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, displayName, "image/jpeg",
            Environment.DIRECTORY_PICTURES,
        ) ?: return null
        val written = runCatching {
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) } == true
        }.getOrDefault(false)
        if (!written) {
            runCatching { resolver.delete(uri, null, null) }
            return null
        }
        publish(context, uri)
        return uri
    }

    /** 为录像预先建一条待写入的相册视频条目；录完调用 [publish]。 */
    fun createPendingVideo(context: Context, displayName: String): Uri? = insertPending(
        context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, displayName, "video/mp4",
        Environment.DIRECTORY_MOVIES,
    )

    /** 写完后让条目在相册中可见。 */
    fun publish(context: Context, uri: Uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        runCatching { context.contentResolver.update(uri, values, null, null) }
    }

    fun buildDisplayName(timestamp: Long): String = "WM_${stamp(timestamp)}.jpg"

    fun buildOriginalDisplayName(timestamp: Long): String = "WM_${stamp(timestamp)}_original.jpg"

    fun buildVideoDisplayName(timestamp: Long): String = "WM_${stamp(timestamp)}.mp4"

    private fun stamp(timestamp: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(Date(timestamp))

    private fun insertPending(
        context: Context,
        collection: Uri,
        displayName: String,
        mimeType: String,
        directory: String,
    ): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$FOLDER")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        return runCatching { context.contentResolver.insert(collection, values) }.getOrNull()
    }
}
