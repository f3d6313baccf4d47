/*
 * Shows the saved watermark configuration in switches, seek bars, a radio group and a text field,
 * and lets the user apply a template card. It writes the assembled configuration back when the
 * activity pauses. Data flows from WatermarkPrefs through loadFromPrefs into the widgets and the
 * baseFields and loaded* properties. applyTemplateToUi overwrites those same widgets and
 * properties, and persistNow reads them back through collectFields and collectStyle. Values with
 * no widget of their own, such as position, colours and layout options, are carried only by
 * baseFields and loadedStyle. onCreate must bind views, load, then attach listeners, and only the
 * last step sets uiReady, which persistNow needs.
 */
package com.calsania.watermark.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.switchmaterial.SwitchMaterial
import com.calsania.watermark.BuildConfig
import com.calsania.watermark.R
import com.calsania.watermark.data.PhotoAspect
import com.calsania.watermark.data.WatermarkConfigCodec
import com.calsania.watermark.data.WatermarkPrefs
import com.calsania.watermark.watermark.WatermarkAnchor
import com.calsania.watermark.watermark.WatermarkBackground
import com.calsania.watermark.watermark.WatermarkFields
import com.calsania.watermark.watermark.WatermarkPosition
import com.calsania.watermark.watermark.WatermarkStyle
import com.calsania.watermark.watermark.WatermarkTemplate

/**
 * 详细设置：模板库 + 水印项开关 + 样式（字号/底条）。
 */
class SettingsActivity : AppCompatActivity() {

  private lateinit var llTemplates: LinearLayout
  private lateinit var tvAmapHint: TextView
  private lateinit var swLargeFont: SwitchMaterial
  private lateinit var tvVersion: TextView
  private lateinit var rgPhotoAspect: RadioGroup
  private lateinit var swSaveOriginal: SwitchMaterial
  private lateinit var swSecureMark: SwitchMaterial
  private lateinit var sbSecureAlpha: SeekBar
  private lateinit var etSecureText: EditText
  private lateinit var swTime: SwitchMaterial
  private lateinit var swDate: SwitchMaterial
  private lateinit var swWeekday: SwitchMaterial
  private lateinit var swAddress: SwitchMaterial
  private lateinit var swLatLon: SwitchMaterial
  private lateinit var swAltitude: SwitchMaterial
  private lateinit var swWeather: SwitchMaterial
  private lateinit var tvTextSizeLabel: TextView
  private lateinit var sbTextSize: SeekBar
  private lateinit var swBackground: SwitchMaterial

  /**
   * Id of the highlighted template card; null when the current fields and style match no template.
   */
  private var selectedTemplateId: String? = null
  /**
   * Base for collectFields, so every field without a widget (custom text and the like) survives a
   * save unchanged.
   */
  private var baseFields: WatermarkFields = WatermarkFields()
  /**
   * Template selection never replaces this, so the saved anchor is written back as loaded.
   */
  private var loadedPosition: WatermarkPosition = WatermarkPosition.Anchored(WatermarkAnchor.BOTTOM_LEFT)
  private var loadedBackground: WatermarkBackground = WatermarkBackground.SCRIM
  private var loadedAccentColor: Int = WatermarkStyle.DEFAULT_ACCENT_COLOR
  private var loadedTextColor: Int = WatermarkStyle.DEFAULT_TEXT_COLOR
  // 已载入（或刚选模板）的整套样式；无控件的版式项（时间在前 / 单行 / 版式）从这里带过去。
  private var loadedStyle: WatermarkStyle = WatermarkStyle()
  /**
   * Stays false until setupListeners finishes; persistNow returns early before that, so a pause
   * during setup writes nothing.
   */
  private var uiReady = false

  // 已载入的底样式是否带底条。
  private val loadedHasBackground: Boolean
    get() = loadedBackground != WatermarkBackground.NONE

  /**
   * The large-font switch calls recreate(), and the new instance passes its base context through
   * FontScaleHelper.wrap here again.
   */
  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(FontScaleHelper.wrap(newBase))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)

    // Views must be bound before loading. Listeners come last, so the initial isChecked and
    // progress assignments do not trigger them.
    bindViews()
    loadFromPrefs()
    setupListeners()
  }

  private fun bindViews() {
    llTemplates = findViewById(R.id.llTemplates)
    tvAmapHint = findViewById(R.id.tvAmapHint)
    swLargeFont = findViewById(R.id.swLargeFont)
    tvVersion = findViewById(R.id.tvVersion)
    swSaveOriginal = findViewById(R.id.swSaveOriginal)
    swSecureMark = findViewById(R.id.swSecureMark)
    sbSecureAlpha = findViewById(R.id.sbSecureAlpha)
    etSecureText = findViewById(R.id.etSecureText)
    swTime = findViewById(R.id.swTime)
    swDate = findViewById(R.id.swDate)
    swWeekday = findViewById(R.id.swWeekday)
    swAddress = findViewById(R.id.swAddress)
    swLatLon = findViewById(R.id.swLatLon)
    swAltitude = findViewById(R.id.swAltitude)
    swWeather = findViewById(R.id.swWeather)
    tvTextSizeLabel = findViewById(R.id.tvTextSizeLabel)
    sbTextSize = findViewById(R.id.sbTextSize)
    swBackground = findViewById(R.id.swBackground)
    rgPhotoAspect = findViewById(R.id.rgPhotoAspect)

    // Progress p stands for MIN_TEXT_SIZE + p sp, so the slider covers 25 sizes.
    sbTextSize.max = 24
  }

  private fun populateTemplateCards() {
    TemplateCardBinder.populateGrid(
      this,
      llTemplates,
      3,
      selectedTemplateId,
    ) { template ->
      selectedTemplateId = template.id
      // Rebuilds the grid so the highlight moves to the clicked card before its values are pushed
      // into the widgets.
      populateTemplateCards()
      applyTemplateToUi(template)
    }
  }

  private fun loadFromPrefs() {
    val prefs = WatermarkPrefs.get()
    val fields = prefs.fields
    baseFields = fields
    val style = prefs.style
    loadedStyle = style
    loadedPosition = style.position
    loadedBackground = style.background
    loadedAccentColor = style.accentColor
    loadedTextColor = style.textColor

    swTime.isChecked = fields.showTime
    swDate.isChecked = fields.showDate
    swWeekday.isChecked = fields.showWeekday
    swAddress.isChecked = fields.showAddress
    swLatLon.isChecked = fields.showLatLon
    swAltitude.isChecked = fields.showAltitude
    swWeather.isChecked = fields.showWeather

    // The saved size is clamped into the slider range: a size below MIN gives 0, and MIN + 30
    // gives 24.
    sbTextSize.progress = (style.textSizeSp - WatermarkStyle.MIN_TEXT_SIZE).toInt().coerceIn(0, sbTextSize.max)
    updateTextSizeLabel(sbTextSize.progress)

    swBackground.isChecked = style.hasBackground

    applyPhotoAspectToUi(prefs.config.photoAspect)

    // The highlight is recomputed from the saved fields and style, so it is null whenever they
    // match no template.
    selectedTemplateId = matchTemplateId(fields, style)
    populateTemplateCards()
    updateAmapHint()

    // On reset the listeners are already attached, so a changed value here writes largeFont again
    // and recreates the activity.
    swLargeFont.isChecked = prefs.largeFont
    swSaveOriginal.isChecked = prefs.saveOriginal
    swSecureMark.isChecked = fields.showSecureMark
    // Alpha 20 gives progress 16; alpha 60 gives 56, which is clamped to 40.
    sbSecureAlpha.progress = (fields.secureMarkAlpha - SECURE_ALPHA_MIN)
      .coerceIn(0, SECURE_ALPHA_RANGE)
    etSecureText.setText(fields.secureMarkText)
    // Set by hand because the secure-mark listener is not attached yet during the first load.
    etSecureText.isEnabled = fields.showSecureMark

    tvVersion.text = getString(R.string.settings_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
  }

  /** 地址 / 天气开关打开且未填高德 Key 时，显示填 Key 的指引。 */
  private fun updateAmapHint() {
    val show = swAddress.isChecked || swWeather.isChecked
    val hasKey = WatermarkPrefs.get().hasAmapKey()
    tvAmapHint.visibility = if (show && !hasKey) View.VISIBLE else View.GONE
  }

  /**
   * Each aspect maps to one radio button, so the group always has a checked item after loading.
   */
  private fun applyPhotoAspectToUi(aspect: PhotoAspect) {
    when (aspect) {
      PhotoAspect.MATCH_PREVIEW -> rgPhotoAspect.check(R.id.rbAspectPreview)
      PhotoAspect.RATIO_3_4 -> rgPhotoAspect.check(R.id.rbAspect4x3)
      PhotoAspect.RATIO_9_16 -> rgPhotoAspect.check(R.id.rbAspect16x9)
    }
  }

  /**
   * If no known button is checked, this falls back to MATCH_PREVIEW.
   */
  private fun selectedPhotoAspect(): PhotoAspect =
    when (rgPhotoAspect.checkedRadioButtonId) {
      R.id.rbAspect4x3 -> PhotoAspect.RATIO_3_4
      R.id.rbAspect16x9 -> PhotoAspect.RATIO_9_16
      else -> PhotoAspect.MATCH_PREVIEW
    }

  private fun setupListeners() {
    swSecureMark.setOnCheckedChangeListener { _, isChecked ->
      etSecureText.isEnabled = isChecked
    }
    // Written at once rather than in persistNow, so the value is stored even if the activity is
    // recreated.
    swSaveOriginal.setOnCheckedChangeListener { _, isChecked ->
      WatermarkPrefs.get().saveOriginal = isChecked
    }
    swLargeFont.setOnCheckedChangeListener { _, isChecked ->
      WatermarkPrefs.get().largeFont = isChecked
      recreate()
    }
    swAddress.setOnCheckedChangeListener { _, _ -> updateAmapHint() }
    swWeather.setOnCheckedChangeListener { _, _ -> updateAmapHint() }
    // Only the label follows the slider; persistNow reads the size when the activity pauses.
    sbTextSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        updateTextSizeLabel(progress)
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
      override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
    })

    findViewById<Button>(R.id.btnReset).setOnClickListener { resetToDefault() }
    findViewById<TextView>(R.id.tvPrivacy).setOnClickListener {
      startActivity(Intent(this, PrivacyActivity::class.java))
    }

    uiReady = true
  }

  private fun applyTemplateToUi(template: WatermarkTemplate) {
    // 切模板只换项目/字号/底条/字色；位置留在用户当前选的锚位不丢。
    val f = template.fields
    // baseFields becomes the template's fields, so collectFields carries over every field not
    // driven by a widget; the user's custom text is kept, as WatermarkConfigCodec.applyTemplate
    // keeps it. The secure-mark values still come from their widgets.
    baseFields = f.copy(customText = baseFields.customText)
    // 同样不带过来 position，loadedPosition 保持当前；其它颜色照常沿用。
    loadedStyle = template.style
    // The template's position is ignored, so loadedPosition keeps the anchor the user chose.
    loadedBackground = template.style.background
    loadedAccentColor = template.style.accentColor
    loadedTextColor = template.style.textColor

    swTime.isChecked = f.showTime
    swDate.isChecked = f.showDate
    swWeekday.isChecked = f.showWeekday
    swAddress.isChecked = f.showAddress
    swLatLon.isChecked = f.showLatLon
    swAltitude.isChecked = f.showAltitude
    swWeather.isChecked = f.showWeather

    // Uses the same clamped mapping as loadFromPrefs.
    sbTextSize.progress = (template.style.textSizeSp - WatermarkStyle.MIN_TEXT_SIZE).toInt().coerceIn(0, sbTextSize.max)
    updateTextSizeLabel(sbTextSize.progress)
    swBackground.isChecked = template.style.hasBackground
    updateAmapHint()

    Toast.makeText(this, getString(R.string.tip_template_applied, template.name), Toast.LENGTH_SHORT).show()
  }

  private fun updateTextSizeLabel(progress: Int) {
    // Progress 0 shows MIN_TEXT_SIZE; the label truncates the sum to a whole number.
    val sp = progress + WatermarkStyle.MIN_TEXT_SIZE
    tvTextSizeLabel.text = "${getString(R.string.style_text_size)}：${sp.toInt()}"
  }

  private fun collectFields(): WatermarkFields {
    // Secure-mark text is trimmed, and a null text becomes empty. Alpha is progress + 4 limited to
    // 4..44, so progress 40 gives 44.
    return baseFields.copy(
      showTime = swTime.isChecked,
      showDate = swDate.isChecked,
      showWeekday = swWeekday.isChecked,
      showAddress = swAddress.isChecked,
      showLatLon = swLatLon.isChecked,
      showAltitude = swAltitude.isChecked,
      showWeather = swWeather.isChecked,
      showSecureMark = swSecureMark.isChecked,
      secureMarkText = etSecureText.text?.toString()?.trim().orEmpty(),
      secureMarkAlpha = (sbSecureAlpha.progress + SECURE_ALPHA_MIN)
        .coerceIn(SECURE_ALPHA_MIN, SECURE_ALPHA_MIN + SECURE_ALPHA_RANGE),
    )
  }

  /**
   * Size is MIN_TEXT_SIZE plus progress, matching the label.
   */
  private fun collectStyle(): WatermarkStyle {
    val size = WatermarkStyle.MIN_TEXT_SIZE + sbTextSize.progress
    // 底条开关：开→保留（或默认）已载入的底样式；关→无底条。
    val background = when {
      !swBackground.isChecked -> WatermarkBackground.NONE
      // The switch is on here. If the loaded style already had a background, that exact background
      // is kept; if it had none, SCRIM is used.
      swBackground.isChecked == loadedHasBackground -> loadedBackground
      else -> WatermarkBackground.SCRIM
    }
    // Copying loadedStyle keeps layout options that have no widget, such as time-first,
    // single-line and layout.
    return loadedStyle.copy(
      position = loadedPosition,
      textSizeSp = size,
      background = background,
      accentColor = loadedAccentColor,
      textColor = loadedTextColor,
    )
  }

  private fun persistNow() {
    if (!uiReady) return
    val prefs = WatermarkPrefs.get()
    val fields = collectFields()
    val style = collectStyle()
    val baseConfig = prefs.config
    // If the edited values match no template, the previously stored templateId is kept.
    val tid = matchTemplateId(fields, style) ?: prefs.templateId
    prefs.config = baseConfig.copy(
      fields = fields,
      style = style,
      templateId = tid,
      photoAspect = selectedPhotoAspect(),
    )
  }

  override fun onPause() {
    super.onPause()
    // The only place fields, style and aspect are saved, so leaving the screen in any way triggers
    // it.
    persistNow()
  }

  private fun resetToDefault() {
    // Prefs are reset first, so loadFromPrefs reloads every widget and the loaded* properties from
    // the defaults.
    WatermarkPrefs.get().resetToDefault()
    loadFromPrefs()
    Toast.makeText(this, R.string.tip_settings_reset, Toast.LENGTH_SHORT).show()
  }

  private fun matchTemplateId(fields: WatermarkFields, style: WatermarkStyle): String? =
    WatermarkConfigCodec.matchTemplateId(fields, style)

  companion object {
    // 防伪标记透明度：滑杆 0..RANGE 对应 MIN..MIN+RANGE。
    private const val SECURE_ALPHA_MIN = 4
    private const val SECURE_ALPHA_RANGE = 40
  }
}
