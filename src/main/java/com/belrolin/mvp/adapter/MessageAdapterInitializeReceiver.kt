package com.belrolin.mvp.adapter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * abstraction: receiver used to show progress bar on attachment while uploading.
 * @param adapter
 */
class MessageAdapterInitializeReceiver(val adapter: MessageAdapter) : BroadcastReceiver() {

    /**
     * The update is posted to the hosting activity's UI thread. When isChatActivity is true,
     * chatActivity must be non-null.
     */
    override fun onReceive(context: Context, intent: Intent) {
        (if (adapter.isChatActivity) adapter.chatActivity!! else adapter.fuguInnerChatActivity).runOnUiThread(MessageAdapterInitializeReceiverOnReceive(this, intent))
    }

}
