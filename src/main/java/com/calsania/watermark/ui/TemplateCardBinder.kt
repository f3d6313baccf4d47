package com.calsania.watermark.ui

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calsania.watermark.R
import com.calsania.watermark.data.WatermarkPrefs
import com.calsania.watermark.watermark.WatermarkTemplate
import com.calsania.watermark.watermark.WatermarkTemplates

/**
 * Binds watermark templates into card lists (also used by the one-tap "switch template" dialog).
 * Each card = a themed preview (shows that template's look) + name + description; the selected
 * template gets a highlighted background.
 */
object TemplateCardBinder {

    /** 6 dp gap after each card in the grid. */
    private const val CARD_GAP_DP = 6

    /**
     * @param horizontal true → every card is forced to [HORIZONTAL_CARD_DP] dp wide.
     *   false → the card keeps the width from its layout.
     */
    fun populate(
        context: Context,
        container: LinearLayout,
        selectedId: String?,
        horizontal: Boolean = false,
        onSelect: (WatermarkTemplate) -> Unit
    ) {
        // Clears old cards so repeated calls rebuild the list instead of appending duplicates.
        container.removeAllViews()
        val inflater = LayoutInflater.from(context)
        for (template in WatermarkTemplates.ALL) {
            val card = inflater.inflate(R.layout.item_template_card, container, false)
            card.findViewById<TemplatePreviewView>(R.id.cardPreview).template = template
            card.findViewById<TextView>(R.id.cardName).text = template.name
            card.findViewById<TextView>(R.id.cardDesc).text = template.description
            if (horizontal) {
                // Horizontal mode: give every card a fixed width.
                val cardWidth = (HORIZONTAL_CARD_DP * context.resources.displayMetrics.density).toInt()
                // Inflating with a parent and attachToRoot false gives the card layout params, so
                // they can be edited in place.
                card.layoutParams = card.layoutParams.apply { width = cardWidth }
            }
            // A card is highlighted only when its id equals selectedId; otherwise it gets the
            // plain background.
            card.setBackgroundResource(
                if (template.id == selectedId) R.drawable.bg_template_card_selected
                else R.drawable.bg_template_card
            )
            card.setOnClickListener { onSelect(template) }
            container.addView(card)
        }
    }

    /**
     * Multi-row grid version: [columns] cards per row, one or more rows depending on catalogue size.
     *
     * 每行用嵌套 LinearLayout(horizontal) + chunked，最后一行不满 [columns] 时填充空白 View 占位保持列对齐。
     */
    fun populateGrid(
        context: Context,
        container: LinearLayout,
        columns: Int,
        selectedId: String?,
        onSelect: (WatermarkTemplate) -> Unit
    ) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(context)
        // Example: 6 dp at density 3 gives 18 px.
        val cardMarginPx = (CARD_GAP_DP * context.resources.displayMetrics.density).toInt()
        // chunked throws for a size below 1, so zero or negative columns fall back to one column.
        val safeColumns = columns.coerceAtLeast(1)

        for (rowTemplates in WatermarkTemplates.ALL.chunked(safeColumns)) {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            for (template in rowTemplates) {
                val card = inflater.inflate(R.layout.item_template_compact, row, false)
                card.findViewById<TemplatePreviewView>(R.id.cardPreview).template = template
                card.findViewById<TextView>(R.id.cardName).text = template.name
                card.setBackgroundResource(
                    if (template.id == selectedId) R.drawable.bg_template_card_selected
                    else R.drawable.bg_template_card
                )
                card.setOnClickListener { onSelect(template) }
                // Zero width with weight 1 splits the row evenly among cards and placeholders.
                // marginEnd is also set on the last column, and on placeholders.
                card.layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginEnd = cardMarginPx }
                row.addView(card)
            }
            // 末行不满 columns 时补空位占位，让卡片保持列对齐而不被撑开。
            val filler = safeColumns - rowTemplates.size
            repeat(filler) {
                val placeholder = View(context).apply {
                    // Same weight as a card but only 1 px tall, so placeholders take column width
                    // without adding height.
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f).apply { marginEnd = cardMarginPx }
                }
                row.addView(placeholder)
            }
            container.addView(row)
        }
    }

    /** Shows a one-tap template chooser dialog; calls [onApplied] after a tap selects and applies. */
    fun showChooser(activity: Activity, onApplied: () -> Unit) {
        val pad = (12 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val scroll = ScrollView(activity).apply { addView(content) }
        val dialog: AlertDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.choose_template)
            .setView(scroll)
            .setNegativeButton(R.string.btn_cancel, null)
            .create()
        // The click lambda refers to dialog, which is created first; taps apply the template,
        // notify the caller, then close the dialog.
        populate(activity, content, WatermarkPrefs.get().templateId) { template ->
            WatermarkPrefs.get().applyTemplate(template)
            onApplied()
            dialog.dismiss()
        }
        dialog.show()
    }

    /** Card width (dp) in horizontal mode. */
    private const val HORIZONTAL_CARD_DP = 300
}
