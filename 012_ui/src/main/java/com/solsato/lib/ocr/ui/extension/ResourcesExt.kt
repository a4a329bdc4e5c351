/*
 * Pairs a country's OCR type names with their drawables from two parallel resource arrays.
 */
package com.solsato.lib.ocr.ui.extension

import android.content.res.Resources
import com.solsato.lib.ocr.ui.data.model.Country
import com.solsato.lib.ocr.ui.data.model.OCROption

fun Resources.getOCRTypeWithImage(country: Country): List<OCROption> {
    val ocrTypes = getStringArray(country.ocrTypesArrayRes)
    val ocrImages = obtainTypedArray(country.ocrDrawablesArrayRes)
    val options = mutableListOf<OCROption>()

    for (i in ocrTypes.indices) {
        // Name i is paired with drawable i; -1 marks an unresolved entry. For example, names [A,
        // B] where B's drawable doesn't resolve give only [A].
        val id = ocrImages.getResourceId(i, -1)
        if (id != -1) options.add(OCROption(ocrTypes[i], id))
    }
    // Recycling returns the TypedArray for reuse, so ocrImages must not be read after this line.
    ocrImages.recycle()
    return options
}
