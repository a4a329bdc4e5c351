/*
 * Shows each country key from a fixed list as one RecyclerView row, labelled with the display
 * country of the locale that findLocale returns for that key. Tapping a row passes its index and
 * key to the callback supplied at construction.
 */
package com.solsato.lib.ocr.ui.page.other

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solsato.lib.ocr.extension.findLocale
import com.solsato.lib.ocr.ui.R

internal class CountryCategoryAdapter(
    private val countryCategories: List<String>,
    private val onItemClick: (idx: Int, item: String) -> Unit
) : RecyclerView.Adapter<CountryCategoryAdapter.CategoryViewHolder>() {

    internal class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val categoryText: TextView = view.findViewById(R.id.txt_country_category)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        return CategoryViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.adapter_country_selector, parent, false)
        )
    }

    /**
     * The key is read at adapterPosition, while the callback gets the position passed to this
     * bind. The listener is replaced on every bind, so a recycled row never reports its previous
     * key.
     */
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) = holder.run {
        val countryKey = countryCategories[adapterPosition]

        val locale = countryKey.findLocale()
        categoryText.text = locale.displayCountry

        itemView.setOnClickListener { onItemClick(position, countryKey) }
    }

    override fun getItemCount() = countryCategories.size
}
