/*
 * Timer task whose run does nothing, so scheduling it has no effect.
 */
package com.belrolin.mvp.activity

import java.util.TimerTask

class StateChangeAfterTextChangedTask : TimerTask() {
    override fun run() {
    }

}
