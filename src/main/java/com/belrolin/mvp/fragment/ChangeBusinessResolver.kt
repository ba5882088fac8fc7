package com.belrolin.mvp.fragment

import android.os.Handler
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.CommonResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

class ChangeBusinessResolver(
    private val fragment: HomeFragment,
    private val position: Int,
    private val isAnimation: Boolean,
    private val changeBusiness: HomeFragment.ChangeBusiness
) :
    ResponseResolver<CommonResponse>() {

    override fun success(response: CommonResponse?) {
        // Paging state is reset before reloading. With pageStart at 1, the next conversation
        // response replaces the list instead of appending. Answers arrive on the UI thread, where
        // the fragment's state is read, so it is changed right here.
        fragment.currentSignedInPosition = position
        CommonData.setCurrentSignedInPosition(position)
        fragment.pageStart = 1
        fragment.pageEnd = 0
        fragment.pageSize = 0
        fragment.endlessScrolling?.setCurrentPage(0)
        fragment.apiGetAllConversation()
        (fragment.mContext as MainActivity).runOnUiThread {
            // This reads the position set above, so it uses the newly selected workspace's
            // userId.
            fragment.conversationAdapter?.updateList(
                fragment.conversationMap,
                fragment.workspacesInfoList[fragment.currentSignedInPosition].userId.toLong()
            )
            // The loader is hidden and the callback fires 500 ms after the adapter update.
            Handler().postDelayed({
                (fragment.mContext as MainActivity).hideLoading()
                if (isAnimation) {
                    fragment.toolBarDropDownManipulation()
                }
                changeBusiness.changeBusinessSuccess()
            }, 500)
        }
    }

    override fun failure(error: APIError?) {
        (fragment.mContext as MainActivity).hideLoading()
    }
}
