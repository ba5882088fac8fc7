/*
 * Runnable that adds one mention to the activity's mentionsList; MentionsImageLoader posts one per
 * mention to the UI thread.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.mentions.Mention

internal class MentionImageAdder(
    private val loader: MentionsImageLoader,
    private val mention: Mention
) : Runnable {
    override fun run() {
        loader.activity.mentionsList.add(mention)
    }
}
