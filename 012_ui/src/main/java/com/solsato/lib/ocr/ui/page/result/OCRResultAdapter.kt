/*
 * Shows an OCR result as a RecyclerView list: one editable row per field key, then a photo row
 * when footerBitmap is set, then a trailing spacer row. keyOrder maps each row position to a field
 * key, and both binding and the edit callback look keys up through it. Typed edits go into the
 * local editedValues copy and, once the row has been tapped, into ocrResult itself.
 */
package com.solsato.lib.ocr.ui.page.result

import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.R
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.genderLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.jpDriverLicenseLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.jpMyNumberCardLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.jpResidentCardLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.passportLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.residentCardLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.twDriverLicenseLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.twHealthLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.twIdLabels

/**
 * A non-null keyLabels decides both which keys appear, in its iteration order, and their label
 * resources; otherwise the scan type picks the built-in tables.
 */
class OCRResultAdapter(private val ocrResult: OCRResult, isReviewEnabled: Boolean, private val footerBitmap: Bitmap?, private val keyLabels: Map<String, Int>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /** 當前掃描類型（從 OCRResult 取得，用於選擇字段映射表） */
    private val scanType = ocrResult.type

    /**
     * Working copy of the result data, keyed by field key; rebinding reads from here, so rows that
     * scroll away keep their typed text.
     */
    @Suppress("UNCHECKED_CAST")
    private val editedValues = LinkedHashMap<String, String>().apply {
        putAll(ocrResult.data as Map<String, String>)
    }

    class SpaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoView: AppCompatImageView = itemView.findViewById(R.id.img_ocr_result_photo)
    }

    class PhotoPairViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoView1: AppCompatImageView = itemView.findViewById(R.id.img_ocr_result_photo1)
        val photoView2: AppCompatImageView = itemView.findViewById(R.id.img_ocr_result_photo2)
        val photoView3: AppCompatImageView = itemView.findViewById(R.id.img_ocr_result_photo3)
        val photoView4: AppCompatImageView = itemView.findViewById(R.id.img_ocr_result_photo4)
    }

    /**
     * onEdit receives the tapped position or null, the row's current adapter position, and the new
     * text.
     */
    class EditableViewHolder(
        itemView: View,
        onEdit: (Int?, Int, String) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        val keyView: AppCompatTextView = itemView.findViewById(R.id.txt_ocr_result_key)
        val valueView: AppCompatTextView = itemView.findViewById(R.id.txt_ocr_result_value)
        val editView: EditText = itemView.findViewById(R.id.et_ocr_result_value)

        // Track which field is selected to edit
        var selectedPosition: Int? = null

        init {
            // Tapping the value swaps it for the edit field and records this row as the one being
            // edited.
            valueView.setOnClickListener {
                selectedPosition = adapterPosition
                valueView.isInvisible = true
                editView.isVisible = selectedPosition != null && selectedPosition == adapterPosition
                editView.requestFocus()
            }
            editView.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Fires on every text change, including setText during binding; the
                        // callback uses selectedPosition to decide whether the change reaches
                        // ocrResult.
                        onEdit.invoke(selectedPosition, adapterPosition, s.toString())
                        valueView.text = s
                    }

                    override fun afterTextChanged(s: Editable?) = Unit
                }
            )
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    /**
     * Type 0 is a field row and type 1 the footer photo; any other type, such as 3 from
     * getItemViewType, gets the spacer layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder = when (type) {
        0 -> EditableViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_ocr_result, parent, false)
        ) { selected, position, value ->
            keyOrder[position]?.let { editedValues[it] = value }
            // Every change updates editedValues, but only a change on the row the user tapped is
            // pushed into ocrResult.
            if (selected == position) {
                ocrResult.set(keyOrder[position] ?: "", value)
            }
        }

        1 -> PhotoViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_image_result_footer, parent, false)
        )

        2 -> PhotoPairViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_front_back_image_result, parent, false)
        )

        else -> SpaceViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_ocr_result_space, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EditableViewHolder -> {
                // Key and value come through keyOrder and editedValues, the same lookups onEdit
                // uses, so a row shows whatever was last written for its key.
                val key = keyOrder[position]
                val value = editedValues[key]
                val context = holder.itemView.context
                // Labels are string resource ids; a key with no entry gets an empty label instead
                // of failing.
                holder.keyView.text = if (keyLabels != null) {
                    keyLabels[key]?.let { context.getString(it) } ?: ""
                } else {
                    when (scanType) {
                        ScanType.TWN_IDCard -> twIdLabels
                        ScanType.TWN_DriverLicense -> twDriverLicenseLabels
                        ScanType.TWN_HealthCard -> twHealthLabels
                        ScanType.Passport -> passportLabels
                        ScanType.TWN_ResidentCard -> residentCardLabels
                        ScanType.JPN_ResidentCard -> jpResidentCardLabels
                        ScanType.JPN_DriverLicense -> jpDriverLicenseLabels
                        ScanType.JPN_IDCard -> jpMyNumberCardLabels
                        else -> emptyMap<String, Int>()
                    }[key]?.let { context.getString(it) } ?: ""
                }
                // A recycled holder may still hold another row's tap and open edit field, so both
                // are cleared before its text is set.
                holder.selectedPosition = null
                holder.valueView.isInvisible = false
                holder.editView.isVisible = false
                // A stored value that has an entry in genderLabels is shown as its localized
                // label; any other value is shown raw.
                holder.valueView.text = genderLabels[value]?.let { context.getString(it) } ?: value
                // Because selectedPosition was just cleared, the watcher call that this setText
                // triggers only writes editedValues and leaves ocrResult unchanged.
                holder.editView.setText(genderLabels[value]?.let { context.getString(it) } ?: value)
            }

            is PhotoViewHolder -> {
                // This row exists only when footerBitmap is non-null.
                holder.photoView.setImageBitmap(footerBitmap)
            }

            is PhotoPairViewHolder -> {

            }

            else -> Unit
        }
    }

    /**
     * Recomputed on every access. From keyLabels it numbers the keys in iteration order, so keys
     * name and birth give {0: name, 1: birth}. Otherwise it uses the scan type's table, falling
     * back to resultSortTWID.
     */
    private val keyOrder: Map<Int, String>
        get() = keyLabels?.keys?.toList()?.mapIndexed { index, key -> index to key }?.toMap() ?: when (scanType) {
            ScanType.TWN_IDCard -> OCRResult.resultSortTWID
            ScanType.TWN_DriverLicense -> OCRResult.resultSortDriverLicense
            ScanType.TWN_HealthCard -> OCRResult.resultSortHealth
            ScanType.Passport -> OCRResult.resultSortPassport
            ScanType.TWN_ResidentCard -> OCRResult.resultSortResidentCard
            ScanType.JPN_ResidentCard -> OCRResult.resultSortJPResidentCard
            ScanType.JPN_DriverLicense -> OCRResult.resultSortJPDriverLicense
            ScanType.JPN_IDCard -> OCRResult.resultSortJPMyNumberCard
            else -> OCRResult.resultSortTWID
        }

    /**
     * One row per key, plus the spacer, plus the photo row when footerBitmap exists; 10 keys with
     * a bitmap give 12 items.
     */
    override fun getItemCount() = keyOrder.size + 1 + if (footerBitmap != null) 1 else 0

    override fun getItemViewType(position: Int): Int = when {
        // With 12 items, position 11 is the spacer, 10 the photo and 0 to 9 field rows; without a
        // bitmap only the last row is not a field.
        position == itemCount - 1 -> 3
        footerBitmap != null && position == itemCount - 2 -> 1
        else -> 0
    }
}
