package com.belrolin.mvp.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R

/** Settings rows of the group information screen; a tap on row i calls onClick(i). */
class GroupSettingsAdapter(private val settings: List<GroupSetting>, private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<GroupSettingsAdapter.ViewHolder>() {

    // A row of the settings list. isRed marks a destructive action; isHeader marks a section title without value or tap.
    class GroupSetting(val title: String, val value: String, val isRed: Boolean, val isHeader: Boolean)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvSettingTitle)
        val tvValue: TextView = view.findViewById(R.id.tvSettingValue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_group_setting, parent, false))

    override fun getItemCount() = settings.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val setting = settings[position]
        holder.tvTitle.text = setting.title
        holder.tvTitle.setTextColor(if (setting.isRed) Color.RED else Color.BLACK)
        holder.tvTitle.setTypeface(null, if (setting.isHeader) Typeface.BOLD else Typeface.NORMAL)
        holder.tvValue.text = setting.value
        holder.tvValue.visibility = if (setting.isHeader) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener { if (!setting.isHeader) onClick(holder.adapterPosition) }
    }
}
