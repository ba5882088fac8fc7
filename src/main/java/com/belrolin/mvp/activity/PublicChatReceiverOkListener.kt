/*
 * On OK in the dialog, the activity unregisters its receivers, returns RESULT_OK to its caller and
 * finishes.
 */
package com.belrolin.mvp.activity

import android.app.Activity
import android.content.DialogInterface

class PublicChatReceiverOkListener (
        private val receiver: PublicChatReceiver
) : DialogInterface.OnClickListener {


    override fun onClick(di: DialogInterface, i: Int) {
        receiver.activity.unregisterReceivers()
        receiver.activity.setResult(Activity.RESULT_OK)
        receiver.activity.finish()
    }
}
