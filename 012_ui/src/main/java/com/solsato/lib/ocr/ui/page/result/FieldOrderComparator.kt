/*
 * Sorts fields ascending by their order; compareValues ranks a null order first.
 */
package com.solsato.lib.ocr.ui.page.result

import com.solsato.lib.ocr.data.api.response.Field

class FieldOrderComparator : Comparator<Field> {
    override fun compare(a: Field, b: Field): Int = compareValues(a.order, b.order)
}
