/*
 * Shows a bottom sheet with the signed-in user's photo and name, and on Go Live checks the
 * broadcast permissions before starting a publish stream in two chained network calls. The first
 * call posts the stream request, built from the constructor values and the current workspace in
 * CommonData. Its response token feeds the second call, which returns the stream user. That user's
 * id, token and role become extras for FuguLiveActivity, and the sheet is then dismissed by
 * looking it up under its tag. mContext must be an Activity for the permission check, and the
 * launch and error paths only act for MainActivity or ChatActivity hosts.
 */
package com.belrolin.mvp.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.live.LiveStreamResponse
import com.belrolin.mvp.data.model.live.LiveStreamUser
import com.belrolin.mvp.data.network.ApiError
import com.belrolin.mvp.data.network.ResponseResolver
import com.belrolin.mvp.data.network.RestClient
import com.belrolin.mvp.live.FuguLiveActivity
import com.belrolin.mvp.live.LiveRestClient
import com.belrolin.mvp.retrofit.CommonParams
import com.belrolin.mvp.ui.base.BaseActivity
import com.belrolin.mvp.util.Log

import org.json.JSONArray

/**
 * channelId is sent only when it is greater than -1. invite_user_ids is sent only when
 * isSelectAllChecked is false, so the defaults start a stream for everyone with an empty invite
 * list unused.
 */
class StartLiveVideoBottomSheetFragment(var mContext: Context, val channelId: Long, private val invite_user_ids: ArrayList<Long> = ArrayList(), private val isSelectAllChecked: Boolean = true) : BottomSheetFragment() {

    companion object{
        /**
         * Request code passed with the permission prompt raised from the Go Live button.
         */
        const val PUBLISH_STREAM_PERMISSION_REQUEST = 905
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Every workspace lookup in this class indexes workspacesInfo with
        // getCurrentSignedInPosition, so the name, ids and secret key all come from the same
        // workspace as this image.
        val userImage = CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].userImage
        val rootView = inflater.inflate(R.layout.bottom_sheet_start_live_video, container)

        val mIvClose = rootView.findViewById<View>(R.id.iv_close) as ImageView
        val mTvName = rootView.findViewById<View>(R.id.tvName) as TextView
        val btnGoLive = rootView.findViewById<View>(R.id.btnGoLive) as Button

        val ivUser = rootView.findViewById<ImageView>(R.id.ivUser)

        // transforms() replaces the centerCrop and fitCenter set earlier, so the image ends up
        // center-cropped with corners rounded by 10 pixels. The channel icon shows while loading
        // and when userImage fails to load.
        val requestOptions = RequestOptions().centerCrop()
                .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.fugu_ic_channel_icon)
                .error(R.drawable.fugu_ic_channel_icon)
                .fitCenter().priority(Priority.HIGH)
                .transforms(CenterCrop(), RoundedCorners(10))

        Glide.with(activity!!)
                .asBitmap()
                .apply(requestOptions)
                .load(userImage)
                .into(ivUser)

        ivUser.visibility = View.VISIBLE

        mTvName.text = CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].fullName

        mIvClose.setOnClickListener { dismiss() }

        btnGoLive.setOnClickListener {
            // Only permissions that are not granted are collected. For example, if only CAMERA is
            // denied, the array holds one entry and the stream does not start on this tap.
            val missingPermissions = ArrayList<String>()
            val broadcastPermissions = arrayOf("android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.CAMERA",
                    "android.permission.INTERNET", "android.permission.RECORD_AUDIO")
            // Runtime permissions only exist from Android M onwards
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (permission in broadcastPermissions) {
                    if ((mContext as Activity).checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permission)
                    }
                }
                if (missingPermissions.isNotEmpty()) {
                    Toast.makeText(mContext as BaseActivity, "Permissions not granted.", Toast.LENGTH_SHORT).show()
                    // The prompt does not start the stream; the user has to tap Go Live again once
                    // the permissions are granted.
                    ActivityCompat.requestPermissions((mContext as BaseActivity),
                            missingPermissions.toTypedArray(),
                            PUBLISH_STREAM_PERMISSION_REQUEST)
                }else{
                    startLiveStream()
                }
            }else{
                startLiveStream()
            }
        }

        return rootView
    }

    /**
     * Public entry point that builds the request parameters and sends joinLiveStream,
     * authenticated with the user's access token and the workspace secret key. On success it
     * chains the stream-user lookup that launches the live screen.
     */
    fun startLiveStream(){
        val builder = CommonParams.Builder()
        // For example, isSelectAllChecked false with ids [4, 7] sends invite_user_ids as [4,7] and
        // is_select_all as 0. When it is true, only is_select_all 1 is sent.
        if (!isSelectAllChecked){
            builder.add("invite_user_ids", JSONArray(invite_user_ids))
        }
        builder.add("is_select_all", if (isSelectAllChecked) 1 else 0)

        // The first domain is used only when the server URL matches this exact string; any other
        // URL gets the second domain.
        builder.add("domain", if (com.belrolin.mvp.fugudatabase.CommonData.getOCServerUrl() == "https://staging-api.service.example:3011/api/")
            "first-workspace.example" else "second-workspace.example")
        builder.add("en_user_id", CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].enUserId)
        builder.add("workspace_id", CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].workspaceId)
        // A channelId of -1 or less omits channel_id, so the stream is not tied to a channel.
        if (channelId > -1){
            builder.add("channel_id", channelId)
        }
        builder.add("stream_type","PUBLISH")

        val params = builder.build()
        Log.e("StartLiveStreamingParams", params.map.toString())

        val apiInterface = RestClient.getApiInterface(false)
        apiInterface.joinLiveStream(
                CommonData.getCommonResponse().data.userInfo.accessToken,
                CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].fuguSecretKey,
                ChatActivity.DEVICE_TYPE,
                ChatActivity.APP_VERSION,
                params.map
        )
                .enqueue(object : ResponseResolver<LiveStreamResponse>() {
                    override fun onSuccess(liveStreamResponse: LiveStreamResponse?) {
                        // This second request goes through LiveRestClient rather than RestClient,
                        // keyed by the token from the first response.
                        val apiInterface = LiveRestClient.getApiInterface()
                        apiInterface.getLiveStreamUser(
                                liveStreamResponse!!.data.token
                        )
                                .enqueue(object : ResponseResolver<LiveStreamUser>() {
                                    override fun onSuccess(liveStreamUser: LiveStreamUser?) {
                                        // The host must be MainActivity or ChatActivity here,
                                        // since any other Context fails the cast.
                                        val intent = Intent(if (mContext is MainActivity) mContext as MainActivity else mContext as ChatActivity, FuguLiveActivity::class.java)
                                        intent.putExtra("STREAM_ID", liveStreamUser!!.streamId)
                                        intent.putExtra("TOKEN", liveStreamUser.streamToken)
                                        // A role of PUBLISH opens the live screen in publish mode;
                                        // any other role value, including null, opens it in play
                                        // mode.
                                        if (liveStreamUser.role == "PUBLISH"){
                                            intent.putExtra("MODE", "publish")
                                        } else{
                                            intent.putExtra("MODE", "play")
                                        }
                                        // socket_token carries the first response's token, which
                                        // is separate from the streamToken sent as TOKEN.
                                        intent.putExtra("socket_token", liveStreamResponse.data.token)
                                        intent.putExtra("name", liveStreamUser.fullName)
                                        intent.putExtra("image", liveStreamUser.userThumbnailImage)
                                        startActivity(intent)

                                        // The sheet is found by the tag
                                        // "StartLiveVideoBottomSheetFragment", so it must have
                                        // been shown under that tag for this dismissal to work.
                                        if (mContext is MainActivity){
                                            val dialog = (mContext as MainActivity).supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment")
                                            (dialog as BottomSheetFragment).dismiss()
                                        } else if (mContext is ChatActivity){
                                            val dialog = (mContext as ChatActivity).supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment")
                                            (dialog as BottomSheetFragment).dismiss()
                                        }
                                    }

                                    // Errors from the stream-user call are shown through the
                                    // host's showErrorMessage; other hosts show nothing.
                                    override fun onError(error: ApiError?) {
                                        if (mContext is MainActivity) {
                                            (mContext as MainActivity).showErrorMessage(error?.message)
                                        } else if (mContext is ChatActivity) {
                                            (mContext as ChatActivity).showErrorMessage(error?.message)
                                        }
                                    }

                                    // A transport failure here leaves the sheet open and shows no
                                    // message.
                                    override fun onFailure(throwable: Throwable?) {
                                    }
                                })
                    }

                    // An error from the join call stops the chain before any stream-user lookup,
                    // and only MainActivity or ChatActivity hosts display it.
                    override fun onError(error: ApiError) {
                        if (mContext is MainActivity) {
                            (mContext as MainActivity).showErrorMessage(error.message)
                        } else if (mContext is ChatActivity) {
                            (mContext as ChatActivity).showErrorMessage(error.message)
                        }
                    }

                    // A transport failure on the join call shows no message and leaves the sheet
                    // open.
                    override fun onFailure(throwable: Throwable) {
                    }
                })

    }

}
