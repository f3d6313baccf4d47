/*
 * Immutable bundle of one watermark setup: field values, style, template id and output framing. It
 * defaults to the default template and a preview-matched aspect.
 */
package com.calsania.watermark.data

import com.calsania.watermark.watermark.WatermarkFields
import com.calsania.watermark.watermark.WatermarkStyle
import com.calsania.watermark.watermark.WatermarkTemplates

data class WatermarkConfig(
    val fields: WatermarkFields = WatermarkFields(),
    val style: WatermarkStyle = WatermarkStyle(),
    val templateId: String = WatermarkTemplates.DEFAULT.id,
    val photoAspect: PhotoAspect = PhotoAspect.MATCH_PREVIEW,
)
