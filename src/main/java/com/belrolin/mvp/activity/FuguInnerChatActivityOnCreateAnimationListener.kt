/*
 * Animation listener with empty start, end and repeat callbacks, so an animation runs without side
 * effects.
 */
package com.belrolin.mvp.activity

import android.view.animation.Animation

class FuguInnerChatActivityOnCreateAnimationListener : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
