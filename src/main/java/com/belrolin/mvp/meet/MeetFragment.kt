package com.belrolin.mvp.meet

import com.belrolin.mvp.fragment.HomeListFragment
import com.belrolin.mvp.retrofit.ApiInterface

/** Home page "Meet": the current workspace's scheduled meetings. */
class MeetFragment : HomeListFragment("No meetings scheduled") {
    override fun reload() = getMeetings()

    fun getMeetings() = load("meetings", "start_datetime", HashMap(), false, ApiInterface::getMeetings)
}
