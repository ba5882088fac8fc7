/*
 * Each click switches the search screen between two layouts. If the advanced flag is set, it hides
 * the conversation card and shrinks the background strip to 100dp. Otherwise it shows the card and
 * grows the strip to 150dp. Both branches then give focus to the strip.
 */
package com.belrolin.mvp.activity

import android.view.View
import android.widget.LinearLayout
import com.belrolin.mvp.util.Utils

class AdvancedSearchToggleListener(private val activity: HomeSearchActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        if (activity.isAdvancedSearchActive) {
            activity.cvConversation?.visibility = View.GONE
            activity.llBackground?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(activity, 100f)
            )
            activity.llBackground?.requestFocus()
        } else {
            activity.cvConversation?.visibility = View.VISIBLE
            activity.llBackground?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(activity, 150f)
            )
            activity.llBackground?.requestFocus()
        }
        // The flag flips only after the layout change, so the branch above acts on the state from
        // before this click.
        activity.isAdvancedSearchActive = !activity.isAdvancedSearchActive
    }

}
