/*
 * Reviews a freshly captured JPEG before it is kept or discarded. Metadata comes in through intent
 * extras, and watermark fields and style come from prefs. The photo is decoded, mirrored for the
 * front camera and cropped on a single background executor, then shown in the review view. While
 * the photo is shown, missing address or weather can be filled in through AmapClient. Saving
 * checks storage permission, renders the watermark, writes through MediaSaver and then finishes;
 * sharing runs the same save and then opens the saved image in the gallery. The flags photo,
 * saving, pendingShare and pendingSaveAfterPermission connect the UI-thread callbacks with the
 * executor work, and onDestroy deletes the temporary JPEG.
 */
package com.calsania.watermark.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.calsania.watermark.R
import com.calsania.watermark.data.WatermarkPrefs
import com.calsania.watermark.location.AmapClient
import com.calsania.watermark.media.MediaSaver
import com.calsania.watermark.util.BitmapUtils
import com.calsania.watermark.util.PermissionHelper
import com.calsania.watermark.watermark.WatermarkData
import com.calsania.watermark.watermark.WatermarkRenderer
import java.io.File
import java.util.concurrent.Executors

class CaptureReviewActivity : AppCompatActivity() {

    companion object {
        /**
         * Result codes returned to the caller: RESULT_SAVED is set only after a successful save,
         * and RESULT_DISCARDED only by the retake button.
         */
        const val RESULT_SAVED = 1
        const val RESULT_DISCARDED = 2

        private const val EXTRA_JPEG_PATH = "jpeg_path"
        private const val EXTRA_TIMESTAMP = "timestamp"
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LON = "lon"
        private const val EXTRA_ALT = "alt"
        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_WEATHER = "weather"
        private const val EXTRA_TEMPERATURE = "temperature"
        private const val EXTRA_WATERMARK_ENABLED = "watermark_enabled"
        private const val EXTRA_PREVIEW_ASPECT = "preview_aspect"
        private const val EXTRA_FROM_FRONT = "from_front_camera"

        private const val MIME_JPEG = "image/jpeg"

        private const val REQUEST_STORAGE = 2001

        /**
         * Nullable WatermarkData fields are put only when they are non-null, so the receiver can
         * tell "absent" apart from a real value; readNullableDouble depends on this.
         */
        fun intent(
            context: Context,
            jpegPath: String,
            data: WatermarkData,
            watermarkEnabled: Boolean,
            previewAspect: Float,
            fromFrontCamera: Boolean
        ): Intent = Intent(context, CaptureReviewActivity::class.java).apply {
            putExtra(EXTRA_JPEG_PATH, jpegPath)
            putExtra(EXTRA_TIMESTAMP, data.timestamp)
            putExtra(EXTRA_WATERMARK_ENABLED, watermarkEnabled)
            putExtra(EXTRA_PREVIEW_ASPECT, previewAspect)
            putExtra(EXTRA_FROM_FRONT, fromFrontCamera)
            data.latitude?.let { putExtra(EXTRA_LAT, it) }
            data.longitude?.let { putExtra(EXTRA_LON, it) }
            data.altitude?.let { putExtra(EXTRA_ALT, it) }
            data.address?.let { putExtra(EXTRA_ADDRESS, it) }
            data.weather?.let { putExtra(EXTRA_WEATHER, it) }
            data.temperature?.let { putExtra(EXTRA_TEMPERATURE, it) }
        }
    }

    private lateinit var reviewView: CaptureReviewView
    private lateinit var progressBar: ProgressBar
    /**
     * Receives the AmapClient callback, which may arrive off the main thread, and posts it to the
     * main thread; onDestroy clears any posts still queued.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, decode, render and save tasks run one at a time in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private var amapClient: AmapClient? = null

    private var watermarkData: WatermarkData = WatermarkData()
    private var watermarkEnabled: Boolean = true
    private var previewAspect: Float = 0f
    private var fromFrontCamera: Boolean = false

    /**
     * The decoded, cropped bitmap. It is recycled and cleared after a successful save, or in
     * onDestroy when no save is in flight.
     */
    private var photo: Bitmap? = null
    private var pendingFile: File? = null
    /**
     * Set on the UI thread before save work is queued and cleared on the UI thread when that work
     * ends. While it is true, repeated saves, shares and retakes are ignored.
     */
    private var saving = false
    /**
     * Marks that the storage-permission result should continue a save; other permission results
     * are ignored.
     */
    private var pendingSaveAfterPermission = false
    /**
     * When a save succeeds with this set, the activity opens the gallery instead of showing the
     * saved toast.
     */
    private var pendingShare = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_review)

        reviewView = findViewById(R.id.reviewView)
        progressBar = findViewById(R.id.progressSaving)
        findViewById<TextView>(R.id.tvReviewHint).text = getString(R.string.review_hint)

        val filePath = intent.getStringExtra(EXTRA_JPEG_PATH)
        // Finishing early is safe for onDestroy: reviewView is already assigned, and pendingFile
        // is still null, so nothing is deleted.
        if (filePath.isNullOrBlank()) {
            finish()
            return
        }
        pendingFile = File(filePath)

        // A missing timestamp falls back to the current time. Coordinates use readNullableDouble,
        // so an absent key becomes null rather than 0.0.
        watermarkData = WatermarkData(
            timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()),
            latitude = readNullableDouble(intent, EXTRA_LAT),
            longitude = readNullableDouble(intent, EXTRA_LON),
            altitude = readNullableDouble(intent, EXTRA_ALT),
            address = intent.getStringExtra(EXTRA_ADDRESS),
            weather = intent.getStringExtra(EXTRA_WEATHER),
            temperature = intent.getStringExtra(EXTRA_TEMPERATURE)
        )
        // Fields and style are read once here. The callbacks below read prefs again so that later
        // changes show up.
        val prefs = WatermarkPrefs.get()
        watermarkEnabled = intent.getBooleanExtra(EXTRA_WATERMARK_ENABLED, true)
        previewAspect = intent.getFloatExtra(EXTRA_PREVIEW_ASPECT, 0f)
        fromFrontCamera = intent.getBooleanExtra(EXTRA_FROM_FRONT, false)

        reviewView.data = watermarkData
        // Pick the current effective amap key from prefs.
        amapClient = AmapClient(WatermarkPrefs.get().effectiveAmapKey())
        // Runs after reviewView.data is set, so a backfill can replace the data the view already
        // shows.
        refreshEnvironmentIfMissing()
        reviewView.fields = prefs.fields
        reviewView.style = prefs.style
        reviewView.watermarkEnabled = watermarkEnabled
        // Stores the new position, then reassigns the style from prefs so the view draws the style
        // that was actually stored.
        reviewView.onPositionChanged = { pos -> WatermarkPrefs.get().updatePosition(pos); reviewView.style = WatermarkPrefs.get().style }

        findViewById<TextView>(R.id.btnSave).setOnClickListener { savePhoto() }
        findViewById<TextView>(R.id.btnRetake).setOnClickListener { discardAndFinish() }
        findViewById<TextView>(R.id.btnShare).setOnClickListener { sharePhoto() }

        // 水印字号：在预览图上调节后存到 WatermarkStyle.textSizeSp，下次拍摄/预览保留。
        reviewView.onTextSizeChanged = { size ->
            val p = WatermarkPrefs.get()
            p.style = p.style.copy(textSizeSp = size)
        }

        // 点击水印打开模板选择卡。应用样式后
        // 刷新预览 + 缺字段补齐联网请求。
        reviewView.onWatermarkTapped = {
            TemplateCardBinder.showChooser(this) {
                // Prefs are read again after the chooser applies its template.
                val updated = WatermarkPrefs.get()
                reviewView.fields = updated.fields
                reviewView.style = updated.style
                Toast.makeText(this, R.string.tip_style_applied, Toast.LENGTH_SHORT).show()
                refreshEnvironmentIfMissing()
            }
        }

        // The non-null assertion holds because pendingFile was assigned above and nothing clears
        // it before this call.
        loadPhoto(pendingFile!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any queued environment callback; that callback also checks isDestroyed as a second
        // guard.
        mainHandler.removeCallbacksAndMessages(null)
        // shutdown does not interrupt tasks that are already queued, so a running save still
        // finishes and writes its file.
        executor.shutdown()
        reviewView.bitmap = null
        // During a save the executor may still be reading photo to render it, so the bitmap is not
        // recycled here.
        if (!saving && photo?.isRecycled == false) {
            photo?.recycle()
        }
        photo = null
        // The temporary JPEG is deleted on every destroy, whether the photo was saved, discarded
        // or failed to load.
        pendingFile?.delete()
    }

    private fun loadPhoto(file: File) {
        showBusy(true)
        val cfg = WatermarkPrefs.get().config
        // The target aspect is resolved on the UI thread, before the work is handed to the
        // executor.
        val targetAspect = cfg.photoAspect.resolveAspect(previewAspect)
        executor.execute {
            // Each stage passes null forward: a read failure, a decode failure or a crop that
            // returns null all lead to one failure toast and finish.
            val raw = runCatching { file.readBytes() }.getOrNull()
            val decoded = raw?.let { BitmapUtils.decodeCapturedJpeg(it) }
            val withMirror = decoded?.let {
                if (fromFrontCamera) BitmapUtils.mirrorHorizontally(it) else it
            }
            val bmp = withMirror?.let {
                BitmapUtils.cropToAspect(it, targetAspect)
            }
            runOnUiThread {
                showBusy(false)
                if (bmp == null) {
                    Toast.makeText(this, R.string.tip_review_load_failed, Toast.LENGTH_SHORT).show()
                    finish()
                    return@runOnUiThread
                }
                photo = bmp
                reviewView.bitmap = bmp
            }
        }
    }

    /**
     * Re-fetches address and weather whenever coordinates exist but the
     * address or the weather is empty. Only the tags enabled in the
     * watermark settings are applied; the preview updates via
     * `reviewView.data` and a toast confirms the backfill.
     */
    private fun refreshEnvironmentIfMissing() {
        // Each guard returns quietly. For example, if the address is present and the weather is
        // blank, only needsWeather is true, and the fetch still runs.
        val client = amapClient ?: return
        if (!client.hasKey()) return
        val lat = watermarkData.latitude ?: return
        val lng = watermarkData.longitude ?: return
        val needsAddress = watermarkData.address.isNullOrBlank()
        val needsWeather = watermarkData.weather.isNullOrBlank()
        if (!needsAddress && !needsWeather) return
        client.fetchEnvironment(lat, lng) { addressInfo, weatherInfo ->
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                // Only fill the tags the user has enabled.
                val fields = WatermarkPrefs.get().fields
                // Tags that are disabled resolve to null here, so the existing value is kept for
                // them.
                val resolvedAddress = if (fields.showAddress) addressInfo?.displayText() else null
                val resolvedWeather = if (fields.showWeather) weatherInfo?.weather else null
                val resolvedTemp = if (fields.showWeather) weatherInfo?.temperature else null
                // A temperature on its own does not count as new data; an address or a weather
                // value is needed before anything changes.
                if (resolvedAddress.isNullOrBlank() && resolvedWeather.isNullOrBlank()) return@post
                // A null result keeps the earlier value, so a partial response never clears data
                // that already exists.
                watermarkData = watermarkData.copy(
                    address = resolvedAddress ?: watermarkData.address,
                    weather = resolvedWeather ?: watermarkData.weather,
                    temperature = resolvedTemp ?: watermarkData.temperature
                )
                reviewView.data = watermarkData
                Toast.makeText(this, R.string.tip_environment_filled, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun savePhoto() {
        if (photo == null) return
        if (saving) return
        val missing = PermissionHelper.missing(this, PermissionHelper.storagePermissions())
        if (missing.isNotEmpty()) {
            // Remembers the save so that onRequestPermissionsResult can resume it.
            pendingSaveAfterPermission = true
            ActivityCompat.requestPermissions(this, missing, REQUEST_STORAGE)
            return
        }
        performSave()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If no save is waiting, a storage result does nothing.
        if (requestCode == REQUEST_STORAGE && pendingSaveAfterPermission) {
            pendingSaveAfterPermission = false
            if (PermissionHelper.allGranted(this, PermissionHelper.storagePermissions())) {
                performSave()
            } else {
                // A refused save also cancels a pending share, as a failed save does.
                pendingShare = false
                Toast.makeText(this, R.string.tip_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun performSave() {
        val bmp = photo ?: return
        // Setting saving on the UI thread, before the work is queued, stops a double tap from
        // queuing two saves.
        if (saving) return
        saving = true
        showBusy(true)
        // Prefs and data are captured now, so changes made after the tap do not affect this save.
        val prefs = WatermarkPrefs.get()
        val fields = prefs.fields
        val style = prefs.style
        val data = watermarkData
        executor.execute {
            // The watermark is rendered only when it is enabled and at least one field has
            // content; otherwise the photo is saved as it is.
            val applyWatermark = watermarkEnabled && fields.hasAnyContent()
            val watermarked = if (applyWatermark) {
                WatermarkRenderer.render(bmp, data, fields, style)
            } else {
                bmp
            }
            val uri: Uri? = MediaSaver.save(this, watermarked, MediaSaver.buildDisplayName(data.timestamp))
            // The unwatermarked original is written only when the main save succeeded, the
            // original setting is on and a watermark was actually applied, so an unwatermarked
            // photo is never saved twice.
            val savedExtra = if (uri != null && prefs.saveOriginal && applyWatermark) {
                MediaSaver.save(this, bmp, MediaSaver.buildOriginalDisplayName(data.timestamp)) != null
            } else {
                false
            }
            // The rendered copy is freed straight away; bmp is still needed for the result
            // handling below.
            if (applyWatermark && watermarked !== bmp) watermarked.recycle()
            runOnUiThread {
                saving = false
                showBusy(false)
                // On failure, photo is kept so the user can try to save or share again.
                if (uri == null) {
                    pendingShare = false
                    Toast.makeText(this, R.string.tip_save_failed, Toast.LENGTH_SHORT).show()
                } else {
                    setResult(RESULT_SAVED)
                    // The view's reference is cleared before the bitmap is recycled, so the view
                    // never draws a recycled bitmap.
                    reviewView.bitmap = null
                    if (!bmp.isRecycled) bmp.recycle()
                    photo = null
                    if (pendingShare) {
                        pendingShare = false
                        openInGallery(uri)
                    } else {
                        val msgRes = if (savedExtra) R.string.tip_photo_saved_both else R.string.tip_photo_saved
                        Toast.makeText(this, msgRes, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
    }

    private fun sharePhoto() {
        // Sharing is a save followed by opening the gallery, because pendingShare redirects
        // performSave's success branch.
        if (photo == null || saving) return
        pendingShare = true
        savePhoto()
    }

    /**
     * Open the just-saved image in the user's gallery app via
     * `ACTION_VIEW` with a read grant on the saved URI, then finish.
     */
    private fun openInGallery(uri: Uri) {
        // The read grant on the saved URI lets the gallery app open the image.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, MIME_JPEG)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A failure to start, such as no app that can handle the view intent, shows the error
        // message; the activity finishes either way.
        runCatching { startActivity(intent) }
            .onFailure {
                Toast.makeText(this, "打开相册失败：${it.message}", Toast.LENGTH_LONG).show()
            }
            .onSuccess {
                Toast.makeText(this, R.string.tip_open_gallery_for_share, Toast.LENGTH_LONG).show()
            }
        finish()
    }

    private fun discardAndFinish() {
        // While a save is running, retake does nothing, so the save's result is not overwritten
        // with RESULT_DISCARDED.
        if (saving) return
        setResult(RESULT_DISCARDED)
        finish()
    }

    private fun showBusy(busy: Boolean) {
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
    }

    /**
     * hasExtra keeps a real 0.0 apart from a missing value. A latitude of 0.0 on the equator stays
     * 0.0, while an absent key becomes null.
     */
    private fun readNullableDouble(intent: Intent, key: String): Double? =
        if (intent.hasExtra(key)) intent.getDoubleExtra(key, 0.0) else null
}
