/*
 * Positive-button callback whose click handler does nothing, for dialogs needing no action.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.ui.base.BaseView

object NoOpPositiveButtonCallback : BaseView.OnPositiveButtonCallback {
  override fun onPositiveButtonClick() {}
}
