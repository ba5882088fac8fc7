/*
 * Declares the Retrofit endpoints. Retrofit generates the implementation, and each method returns
 * a Call that the caller must enqueue or execute. Most methods send access_token, app_secret_key,
 * device_type and app_version headers. getWorkspacesInfo omits the secret key, and userLogin,
 * requestInvite and joinWorkspace send only the last two. Field and query maps become form fields
 * or URL parameters one entry at a time. @JvmSuppressWildcards keeps wildcards out of the
 * generated Java signatures for the Map and part parameters.
 */
package com.belrolin.mvp.retrofit

import com.belrolin.mvp.data.model.allgroups.AllGroupsResponse
import com.belrolin.mvp.data.model.fcCommon.FcCommonResponse
import com.belrolin.mvp.data.model.live.LiveStreamResponse
import com.belrolin.mvp.model.FuguGetConversationsResponse
import com.belrolin.mvp.model.FuguGetMessageResponse
import com.belrolin.mvp.model.FuguUploadImageResponse
import com.belrolin.mvp.model.editInfo.EditInfoResponse
import com.belrolin.mvp.model.getAllMembers.AllMemberResponse
import com.belrolin.mvp.model.group.GroupResponse
import com.belrolin.mvp.model.innerMessage.ThreadedMessagesResponse
import com.belrolin.mvp.model.media.MediaResponse
import com.belrolin.mvp.model.starredmessage.StarredMessagelResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.*

// REST calls, relative to fugudatabase.CommonData.getOCServerUrl(). Reads are GET with query
// params, writes are form posts; deviceType is 1 (Android), appVersion the app's version code.
@JvmSuppressWildcards
interface ApiInterface {

    // Form post of the login fields. It sends only device type and app version, so it needs no
    // token or workspace key.
    @FormUrlEncoded
    @POST("user/login")
    fun userLogin(@Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                  @FieldMap map: Map<String, String>): Call<FcCommonResponse>

    // Sends the token but no app_secret_key header; the reply is parsed into the same
    // FcCommonResponse as login.
    @GET("user/getInfo")
    fun getWorkspacesInfo(@Header("access_token") accessToken: String, @Header("device_type") deviceType: Int,
                          @Header("app_version") appVersion: Int, @QueryMap map: Map<String, String>): Call<FcCommonResponse>

    // Replies with the data-package CommonResponse, named in full. The unqualified CommonResponse
    // used by later methods resolves within this retrofit package because no import names it.
    @FormUrlEncoded
    @POST("workspace/switch")
    fun switchWorkspace(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                        @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                        @FieldMap map: Map<String, String>): Call<com.belrolin.mvp.data.model.CommonResponse>

    // Returns one page of workspace members in AllMemberResponse; the query map selects the page.
    @GET("workspace/getAllMembers")
    fun getAllMembers(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                      @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                      @QueryMap map: Map<String, String>): Call<AllMemberResponse>

    // The query map carries the search terms, and the result has the same paged member shape as
    // getAllMembers.
    @GET("user/search")
    fun searchUsers(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                    @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                    @QueryMap map: Map<String, String>): Call<AllMemberResponse>

    // Returns the conversation list; getUserChannelInfo below shares the same
    // FuguGetConversationsResponse type.
    @GET("conversation/getConversations")
    fun getConversations(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                         @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                         @QueryMap map: Map<String, String>): Call<FuguGetConversationsResponse>

    // Returns channel information in the conversation list's response type, so callers read it the
    // same way.
    @GET("conversation/getChannelInfo")
    fun getUserChannelInfo(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                           @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                           @QueryMap map: Map<String, String>): Call<FuguGetConversationsResponse>

    // Returns one page of a channel's messages, selected by the query map, as
    // FuguGetMessageResponse.
    @GET("conversation/getMessages")
    fun getMessages(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                    @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                    @QueryMap map: Map<String, String>): Call<FuguGetMessageResponse>

    // Returns the parent message and its replies, parsed into ThreadedMessagesResponse.
    @GET("conversation/getThreadMessages")
    fun getThreadMessages(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                          @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                          @QueryMap map: Map<String, String>): Call<ThreadedMessagesResponse>

    // Returns only starred muids, not message bodies, in StarredMessagelResponse.
    @GET("chat/getStarredMessages")
    fun getStarredMessages(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                           @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                           @QueryMap map: Map<String, String>): Call<StarredMessagelResponse>

    // {channel_id, muid, [thread_muid], is_starred: 1 or 0}
    @FormUrlEncoded
    @POST("chat/starMessage")
    fun starMessage(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                    @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                    @FieldMap map: Map<String, String>): Call<CommonResponse>

    // Form post that clears a channel's history; the reply is the package-local CommonResponse.
    @FormUrlEncoded
    @POST("chat/clearChatHistory")
    fun clearChatHistory(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                         @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                         @FieldMap map: Map<String, String>): Call<CommonResponse>

    // Despite its name, it returns a MediaResponse holding the channel label, chat type and one
    // page of members.
    @GET("chat/groupInfo")
    fun getGroupInfo(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                     @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                     @QueryMap map: Map<String, String>): Call<MediaResponse>

    // Form post of changed channel settings; EditInfoResponse carries only a status code and
    // message.
    @FormUrlEncoded
    @POST("chat/editInfo")
    fun editInfo(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                 @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                 @FieldMap map: Map<String, String>): Call<EditInfoResponse>

    // Form post naming the member to drop; GroupResponse carries only a status code and message.
    @FormUrlEncoded
    @POST("chat/removeMember")
    fun removeMember(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                     @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                     @FieldMap map: Map<String, String>): Call<GroupResponse>

    // Returns the user's groups in AllGroupsResponse, with query parameters chosen by the caller.
    @GET("chat/getMyGroups")
    fun getMyGroups(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                    @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                    @QueryMap map: Map<String, String>): Call<AllGroupsResponse>

    // Multipart upload: one file part plus extra text parts from the map, each already a
    // RequestBody. The reply gives the stored file's url, thumbnail and muid.
    @Multipart
    @POST("conversation/uploadFile")
    fun uploadFile(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                   @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                   @Part file: MultipartBody.Part, @PartMap map: Map<String, RequestBody>): Call<FuguUploadImageResponse>

    // Form post of attendance credentials, answered with the package-local CommonResponse.
    @FormUrlEncoded
    @POST("attendance/verifyCredentials")
    fun verifyAttendanceCredentials(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                                    @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                                    @FieldMap map: Map<String, String>): Call<CommonResponse>

    // Form post to join a live stream; the reply is a LiveStreamResponse.
    @FormUrlEncoded
    @POST("live/joinStream")
    fun joinLiveStream(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                       @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                       @FieldMap map: Map<String, String>): Call<LiveStreamResponse>

    // Form post that changes the user's following status; the status is passed in the field map.
    @FormUrlEncoded
    @POST("chat/changeFollowingStatus")
    fun changeFollowingStatus(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                              @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                              @FieldMap map: Map<String, String>): Call<CommonResponse>

    // Sent with only device type and app version headers, like login.
    @FormUrlEncoded
    @POST("workspace/requestInvite")
    fun requestInvite(@Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                      @FieldMap map: Map<String, String>): Call<CommonResponse>

    // Like requestInvite, it sends no token or workspace key headers.
    @FormUrlEncoded
    @POST("workspace/join")
    fun joinWorkspace(@Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                      @FieldMap map: Map<String, String>): Call<CommonResponse>

    // {data: {meetings: [{meet_id, title, start_datetime}]}}
    @GET("meet/getMeetings")
    fun getMeetings(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                    @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                    @QueryMap map: Map<String, String>): Call<com.google.gson.JsonObject>

    // {data: {tasks: [{task_id, title, end_datetime}]}}; query date (yyyy-MM-dd) narrows to one day
    @GET("task/getAssignedTasks")
    fun getAssignedTasks(@Header("access_token") accessToken: String, @Header("app_secret_key") appSecretKey: String,
                         @Header("device_type") deviceType: Int, @Header("app_version") appVersion: Int,
                         @QueryMap map: Map<String, String>): Call<com.google.gson.JsonObject>
}
