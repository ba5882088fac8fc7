/*
 * Shows GroupSuggestion items in a dropdown. ArrayAdapter fills tvSuggestionLabel with each item's
 * toString text, and this class adds a fixed hint line to every row.
 */
package com.belrolin.mvp.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.belrolin.mvp.R

/** Conversations offered while typing in the advanced search box, filtered by label. */
class SearchSuggestionsAdapter(context: Context, @LayoutRes resource: Int, suggestions: ArrayList<GroupSuggestion>) :
    ArrayAdapter<GroupSuggestion>(context, resource, R.id.tvSuggestionLabel, suggestions) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // The safe call lets row layouts without tvSuggestionHint bind without error, and every
        // row gets the same hint text.
        view.findViewById<TextView>(R.id.tvSuggestionHint)?.text = "Search in this conversation"
        return view
    }
}
