/*
 * Error callback that closes the call screen by finishing the owning InitCallCallback's activity.
 */
package com.belrolin.mvp.videoCall

import com.belrolin.mvp.ui.base.BaseView

class InitCallErrorHandleCallback(private val owner: InitCallCallback) : BaseView.OnErrorHandleCallback {
    override fun onErrorCallback() {
        owner.activity.finish()
    }
}
