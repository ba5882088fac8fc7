/*
 * Positive-button callback for init-call errors whose click handler does nothing.
 */
package com.belrolin.mvp.videoCall

import com.belrolin.mvp.ui.base.BaseView

object InitCallErrorPositiveCallback : BaseView.OnPositiveButtonCallback {
    override fun onPositiveButtonClick() {

    }

}
