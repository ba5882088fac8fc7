/*
 * On a typing event, passes the payload to readAll, then starts the typing animation with the
 * payload's full_name.
 */
package com.belrolin.mvp.activity

import org.json.JSONObject

internal class TypingStarted(
    private val listener: ChatSocketCallback,
    private val messageJson: JSONObject
): Runnable {
    override fun run() {
        with(listener) {
            activity.readAll(messageJson)
            activity.startAnim(messageJson.getString("full_name"))
        }
    }
}
