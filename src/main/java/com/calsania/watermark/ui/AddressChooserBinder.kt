/*
 * Builds a scrolling list of address candidate cards and shows it in an AlertDialog. The dialog is
 * created before the cards so each card's click listener can close it before passing its candidate
 * to onPick. The neutral button calls onResetAuto, and cancel closes the dialog with no callback.
 * The card whose label equals current gets the selected background and a visible check mark.
 */
package com.calsania.watermark.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calsania.watermark.R
import com.calsania.watermark.location.AddressCandidate

/**
 * 位置卡片的“选择地址”弹窗。
 *
 * 展示候选卡片，点卡片回调 [onPick]，选“自动”回调 [onResetAuto]。
 */
object AddressChooserBinder {

    fun showChooser(
        activity: Activity,
        candidates: List<AddressCandidate>,
        current: String?,
        onPick: (AddressCandidate) -> Unit,
        onResetAuto: () -> Unit
    ) {
        // With no candidates no dialog appears, so neither callback fires.
        if (candidates.isEmpty()) return
        val density = activity.resources.displayMetrics.density
        // Padding is 12dp converted to pixels, e.g. 36px at density 3.
        val pad = (12 * density).toInt()

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val scroll = ScrollView(activity).apply { addView(container) }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.address_chooser_title)
            .setView(scroll)
            .setNeutralButton(R.string.address_chooser_auto) { _, _ -> onResetAuto() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        val inflater = LayoutInflater.from(activity)
        for (cand in candidates) {
            // Passing container with attachToRoot false applies its layout params; the card is
            // added explicitly at the end of the loop.
            val card = inflater.inflate(R.layout.item_address_card, container, false)
            card.findViewById<TextView>(R.id.addressCardLabel).text = cand.label
            card.findViewById<TextView>(R.id.addressCardDetail).text = cand.detail
            // A null or non-positive distance shows the "far" text, while 35 shows "35m".
            card.findViewById<TextView>(R.id.addressCardBadge).text =
                cand.distanceMeters?.takeIf { it > 0 }?.let { "${it}m" }
                    ?: activity.getString(R.string.address_card_badge_far)

            // Selection matches by label text, so a null current highlights no card and duplicate
            // labels would all be highlighted.
            val isSelected = cand.label == current
            card.setBackgroundResource(
                if (isSelected) R.drawable.bg_template_card_selected else R.drawable.bg_template_card
            )
            card.findViewById<TextView>(R.id.addressCardCheck).apply {
                text = activity.getString(R.string.address_card_check_mark)
                visibility = if (isSelected) View.VISIBLE else View.GONE
            }
            card.setOnClickListener {
                // Dismissed before onPick, so the dialog is already closing when the caller
                // reacts.
                dialog.dismiss()
                onPick(cand)
            }
            container.addView(card)
        }
        dialog.show()
    }
}
