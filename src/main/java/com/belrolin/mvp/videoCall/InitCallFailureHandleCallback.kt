/*
 * Failure callback that finishes the owning InitCallCallback's activity, closing the call screen.
 */
package com.belrolin.mvp.videoCall

import com.belrolin.mvp.ui.base.BaseView

class InitCallFailureHandleCallback(private val owner: InitCallCallback) : BaseView.OnErrorHandleCallback {
    override fun onErrorCallback() {
        owner.activity.finish()
    }
}
