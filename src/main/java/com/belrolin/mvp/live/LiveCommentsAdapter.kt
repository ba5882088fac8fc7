/*
 * Binds a list of live comments to RecyclerView rows. Each row shows the commenter's name and
 * message, plus either a rounded picture loaded by Glide or a one-letter initial badge.
 * onCreateViewHolder inflates live_comment_item, and MyViewHolder looks up its four child views
 * once. onBindViewHolder then reads the comment at the holder's adapter position and picks the
 * avatar branch by whether picture is empty.
 */
package com.belrolin.mvp.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.belrolin.mvp.R

/**
 * commentsList is read on every bind, so rows only refresh after changes to it if a notify call
 * follows.
 */
class LiveCommentsAdapter(var commentsList: ArrayList<LiveComment>,val mContext: Context) :
    RecyclerView.Adapter<LiveCommentsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.live_comment_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return commentsList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, pos: Int) {
        val position = holder.adapterPosition

        holder.tvPersonName.text=commentsList.get(position).fullName
        holder.tvComment.text=commentsList.get(position).message
        val picture=commentsList.get(position).picture
        if(picture.isNotEmpty())
        {
            holder.tvPersonIcon.visibility=View.GONE
            // The placeholder drawable stands in while loading and if the load fails; CenterCrop
            // then RoundedCorners(10) crops to the view and rounds the corners by 10 pixels.
            val options = RequestOptions()
                .centerCrop()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                .fitCenter()
                .priority(Priority.HIGH)
                .transforms(CenterCrop(),RoundedCorners(10))

            Glide.with(mContext)
                .asBitmap()
                .apply(options)
                .load(commentsList.get(position).picture)
                .into(holder.ivPersonImage)
        }
        else{
            holder.tvPersonIcon.visibility=View.VISIBLE
            // Only the first character is taken, so fullName "Ab" shows "A"; an empty name leaves
            // the badge blank.
            holder.tvPersonIcon.text =
                if (commentsList.get(position).fullName.isNotEmpty()) commentsList.get(position).fullName.substring(
                    0,
                    1
                ) else ""
        }
    }


    class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val ivPersonImage: AppCompatImageView = itemView.findViewById(R.id.ivPersonImage)
        val tvPersonName: AppCompatTextView = itemView.findViewById(R.id.tvPersonName)
        val tvComment: AppCompatTextView = itemView.findViewById(R.id.tvComment)
        val tvPersonIcon: AppCompatTextView = itemView.findViewById(R.id.tvPersonIcon)
    }

}
