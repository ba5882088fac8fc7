package com.belrolin.mvp.adapter

import android.os.Handler
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.belrolin.mvp.model.Message

/**
 * Listener for setting callbacks on View.setOnLongClickListener(...).
 */
internal class ItemLongClickListener(val adapter: MessageAdapter, val tvTime: AppCompatTextView?, val message: Message,
                                     val isSelf: Boolean) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // Runs ItemLongClickRunnable after 100 ms. Returning postDelayed's result, true once
        // queued, consumes the long press, so no ordinary click follows it.
        return Handler().postDelayed(ItemLongClickRunnable(this), 100)
    }
}
