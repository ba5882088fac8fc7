/*
 * Keyboard-state listener that ignores every change and always returns false.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.utils.CustomLinear

object NoOpKeyboardOpenedListener : CustomLinear.OnKeyboardOpened {
  override fun onKeyBoardStateChanged(isOpen: Boolean): Boolean = false
}
