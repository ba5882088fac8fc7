/*
 * Error callback that deliberately does nothing when BaseView reports an error.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.ui.base.BaseView

object NoOpErrorCallback : BaseView.OnErrorHandleCallback {

    override fun onErrorCallback() { }
}
