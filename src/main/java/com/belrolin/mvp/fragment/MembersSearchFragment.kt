/*
 * Shows home search results in a two-line list and hands a tapped result to
 * HomeSearchActivity.openResult. The activity pushes results through updateList, which may run
 * before or after the view exists. results is kept either way, and show() only builds an adapter
 * once listView is set. So the show() in onViewCreated displays whatever was delivered earlier.
 */
package com.belrolin.mvp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.HomeSearchActivity
import com.belrolin.mvp.model.FuguSearchResult

/** A results page of the home search; while sharing, only conversations are offered. */
class MembersSearchFragment : Fragment() {
    private var results = ArrayList<FuguSearchResult>()
    private var listView: ListView? = null
    private var tvEmpty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listView = view.findViewById(R.id.lvItems)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        tvEmpty?.text = "No results"
        // When the fragment has no activity, the tap does nothing.
        listView?.setOnItemClickListener { _, _, position, _ -> (activity as HomeSearchActivity?)?.openResult(results[position]) }
        show()
    }

    override fun onDestroyView() {
        listView = null
        tvEmpty = null
        super.onDestroyView()
    }

    fun updateList(list: ArrayList<FuguSearchResult>, isShared: Boolean) {
        // In share mode, entries with isUser set are dropped and only conversations remain; the
        // list is copied so that later changes to the caller's list do not reach the adapter.
        results = ArrayList(if (isShared) list.filter { !it.isUser } else list)
        show()
    }

    private fun show() {
        val list = listView ?: return
        // android.R.id.text1 lets ArrayAdapter inflate the two-line row, and getView then
        // overwrites both lines itself.
        list.adapter = object : ArrayAdapter<FuguSearchResult>(list.context, android.R.layout.simple_list_item_2, android.R.id.text1, results) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(android.R.id.text1).text = results[position].label
                // The second line falls back from message to email to "", so a user result with no
                // message shows its email.
                view.findViewById<TextView>(android.R.id.text2).text = results[position].message ?: results[position].email ?: ""
                return view
            }
        }
        // The empty text also shows after share-mode filtering removes every entry.
        tvEmpty?.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
    }
}
