/*
 * On a retry tap, requests messages again with false and shows the retry progress bar, hiding it
 * after one second through a Handler bound to the current thread's looper.
 */
package com.belrolin.mvp.activity

import android.os.Handler
import android.view.View

internal class MessagesRetryClickListener(val callback: MessagesCallback) : View.OnClickListener {

    override fun onClick(v: View) {
        callback.activity.apiGetMessages(false)
        callback.activity.retryProgressBar.setVisibility(View.VISIBLE)
        Handler().postDelayed({ callback.activity.retryProgressBar.setVisibility(View.INVISIBLE) }, 1000)
    }

}
