/*
 * Runnable that adds one mention to the activity's mentionsList; MentionsLoader posts one per
 * mention to the UI thread.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.mentions.Mention

internal class MentionAdder(
    private val loader: MentionsLoader,
    private val mention: Mention
) : Runnable {
    override fun run() {
        loader.activity.mentionsList.add(mention)
    }
}
