/*
 * Handles a tap on a message's arrow by posting MessageAdapterSetArrowClickRunnable after 100 ms.
 * It hands over this listener, whose public fields carry the adapter, message, time view and
 * isSelf flag.
 */
package com.belrolin.mvp.adapter

import android.os.Handler
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.belrolin.mvp.model.Message

internal class ArrowClickListener(val adapter: MessageAdapter, val message: Message,
                                  val tvTime: AppCompatTextView?, val isSelf: Boolean) : View.OnClickListener {
    override fun onClick(view: View) {
        Handler().postDelayed(MessageAdapterSetArrowClickRunnable(this), 100)
    }

}
