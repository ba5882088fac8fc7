/*
 * Posts FileClickRunnable with no delay, so the file opens on a later looper pass, after onClick
 * returns.
 */
package com.belrolin.mvp.adapter

import android.os.Handler
import android.view.View
import com.belrolin.mvp.model.Message

internal class FileClickListener(val adapter: MessageAdapter, val message: Message) : View.OnClickListener {
    override fun onClick(view: View) {
        Handler().postDelayed(FileClickRunnable(this), 0)
    }

}
