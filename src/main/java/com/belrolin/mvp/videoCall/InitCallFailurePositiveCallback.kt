/*
 * Positive-button callback for init-call failures whose click handler does nothing.
 */
package com.belrolin.mvp.videoCall

import com.belrolin.mvp.ui.base.BaseView

object InitCallFailurePositiveCallback : BaseView.OnPositiveButtonCallback {
    override fun onPositiveButtonClick() {

    }

}
