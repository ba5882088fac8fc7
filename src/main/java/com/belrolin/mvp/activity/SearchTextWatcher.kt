/*
 * Runs the member search from the search field while the members tab is showing, and ignores
 * changes on any other tab. It shows the clear icon whenever there is text. For two or more
 * characters it restarts a 250 ms timer, and the search runs when the timer ends, so quick typing
 * leads to a single search after a pause.
 */
package com.belrolin.mvp.activity

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.belrolin.mvp.R

class SearchTextWatcher(val activity: HomeSearchActivity) : TextWatcher {
    var lastChange: Long = 0


    override fun afterTextChanged(s: Editable?) {
        if (activity.viewPager.currentItem == activity.MEMBERS_FRAGMENT) {

            if (s.toString().isNotEmpty())
                activity.findViewById<AppCompatImageView>(R.id.ivCross).visibility = View.VISIBLE
            else
                activity.findViewById<AppCompatImageView>(R.id.ivCross).visibility =
                    View.INVISIBLE
            if (s.toString().length > 1) {
                // Cancelling the earlier timer first means only the latest edit's timer fires. For
                // example, typing "ab" and then "abc" within 250 ms searches once, for "abc".
                activity.searchTimer?.cancel()
                activity.searchTimer = object : CountDownTimer(250, 250) {
                    override fun onFinish() {
                        activity.searchAndSetMembers()
                    }

                    // The tick interval equals the whole duration, so only onFinish does any work.
                    override fun onTick(millisUntilFinished: Long) {
                    }
                }.start()
            } else {
                // Zero or one character cancels a pending search and shows the conversation list again.
                activity.searchTimer?.cancel()
                activity.setConversationList()
            }
        }
    }


    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //do nothing

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //do nothing

    }


}
