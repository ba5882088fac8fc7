/*
 * Glide listener that hides a loading indicator once the bitmap is ready.
 */
package com.belrolin.mvp.adapter

import android.graphics.Bitmap
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.belrolin.mvp.utils.beatAnimation.AVLoadingIndicatorViewFugu

class ImageLoadListener(private val pbLoading: AVLoadingIndicatorViewFugu) : RequestListener<Bitmap> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
        // On failure the indicator stays visible. Returning false lets Glide carry on with its own
        // failure handling on the target.
        return false

    }

    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        pbLoading.visibility = View.GONE
        // Returning false lets Glide still put the bitmap on the target. Returning true would tell
        // Glide the listener has handled it.
        return false
    }
}
