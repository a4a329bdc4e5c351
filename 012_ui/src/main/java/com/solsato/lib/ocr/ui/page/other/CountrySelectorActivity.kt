/*
 * Lists the entries of countryCodeList in a vertical RecyclerView and returns the tapped one to
 * the caller. A tap puts the entry and its row position into a result Intent, reports RESULT_OK
 * through setAuthmeResult and closes the screen.
 */
package com.solsato.lib.ocr.ui.page.other

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solsato.lib.ocr.template.countryCodeList
import com.solsato.lib.ocr.ui.R
import com.solsato.lib.ui.common.TransitionActivityBase

class CountrySelectorActivity : TransitionActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_selector)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_ocr_selector_country)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = CountryCategoryAdapter(countryCodeList) { position, category ->
            val resultIntent = Intent().apply {
                // Both the entry and its index are sent back, so the caller can use either the
                // value or its place in the same list.
                putExtra("selected_country", category)
                putExtra("selected_country_index", position)
            }
            setAuthmeResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
        recyclerView.adapter = adapter
    }

}
