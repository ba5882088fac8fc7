/*
 * Positive-button callback for a dialog; clicking the button does nothing further.
 */
package com.belrolin.mvp.videoCall

import com.belrolin.mvp.ui.base.BaseView

object CouldntPlaceErrorCallback : BaseView.OnPositiveButtonCallback {
    override fun onPositiveButtonClick() {}
}
