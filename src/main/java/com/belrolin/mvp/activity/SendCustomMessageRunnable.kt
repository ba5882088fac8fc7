/*
 * When the launching intent carries a non-empty SendCustomMessage extra and CommonData still holds
 * custom text, clears that text, puts the extra into the message box and clicks send.
 */
package com.belrolin.mvp.activity

import android.text.TextUtils
import com.belrolin.mvp.fugudatabase.CommonData

internal class SendCustomMessageRunnable(val callback: MessagesCallback) : Runnable {

    override fun run() {
        if (callback.activity.intent.hasExtra("SendCustomMessage")
        && !TextUtils.isEmpty(callback.activity.intent.getStringExtra("SendCustomMessage"))) {
            if (!TextUtils.isEmpty(CommonData.getCustomText())) {
                // Clearing first means a later run finds empty custom text and does not send
                // again.
                CommonData.setCustomText("")
                callback.activity.etMessage.setText(callback.activity.intent.getStringExtra("SendCustomMessage"))
                callback.activity.ivSend.performClick()
            }
        }
    }

}
