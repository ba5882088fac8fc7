/*
 * Fills the message input on the UI thread. Pending shared text is used once and then cleared.
 * Otherwise a non-empty draft fetched by the parent runnable is parsed as HTML. Either way the
 * input takes focus with the cursor at the end.
 */
package com.belrolin.mvp.activity

import android.text.Html
import android.text.TextUtils
import com.belrolin.mvp.fugudatabase.CommonData

class IntentTextRestoreRunnable(private val parent: FetchIntentDataRunnable): Runnable{
    override fun run() {
        // Shared text takes precedence over the stored unsent draft
        if (TextUtils.isEmpty(CommonData.getSharedText())) {
            if(!TextUtils.isEmpty(parent.message.element))
                parent.activity.etMessage.setText(
                    Html.fromHtml(
                        parent.message.element
                    )
                )
        } else {
            parent.activity.etMessage.setText(CommonData.getSharedText())
            CommonData.setSharedText("")
        }
        parent.activity.etMessage.requestFocus()
        parent.activity.etMessage.setSelection(parent.activity.etMessage.text?.length!!)
    }
}
