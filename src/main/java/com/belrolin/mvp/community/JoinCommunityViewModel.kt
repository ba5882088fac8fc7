/*
 * Handles the join-community screen's clicks and sends the join or invite request. send accepts
 * the bound text only as an email address or a phone number and builds the form map from it. It
 * disables the tapped view and shows loading while the call runs. Both callbacks re-enable the
 * view and hide loading; the result then goes to JoinCommunityActivity.onRequestDone and an error
 * to showErrorMessage.
 */
package com.belrolin.mvp.community

import android.content.Intent
import android.util.Patterns
import android.view.View
import com.belrolin.mvp.activity.ChatActivity.Companion.APP_VERSION
import com.belrolin.mvp.activity.ChatActivity.Companion.DEVICE_TYPE
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.retrofit.CommonParams
import com.belrolin.mvp.retrofit.CommonResponse
import com.belrolin.mvp.retrofit.RestClient
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Backs activity_join_community: [email] is two-way bound to the email box; clicks land here. */
class JoinCommunityViewModel(private val activity: JoinCommunityActivity, private val workspaceId: String?) {
    var email: String? = null

    fun onBackPressed(view: View) = activity.onBackPressed()

    fun onGetInvite(view: View) = send(view, false)

    fun onJoin(view: View) = send(view, true)

    /**
     * Returns to MainActivity, clearing any activities above it in the task, then closes this
     * screen.
     */
    fun onSignIn(view: View) {
        activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        activity.finish()
    }

    // An email goes as "email"; digits go as "contact_number" with the picker's country code.
    private fun send(view: View, join: Boolean) {
        // A null email becomes an empty string, which matches neither pattern and so lands in the
        // error branch.
        val address = email?.trim().orEmpty()
        val params = CommonParams.Builder().add("workspace_id", workspaceId)
        when {
            Patterns.EMAIL_ADDRESS.matcher(address).matches() -> params.add("email", address)
            // The email test runs first. For a phone, "+12345678" (8 digits) passes and is sent as
            // "12345678" with the picker's code; "12345" (5 digits) fails and shows the error.
            address.matches(Regex("\\+?[0-9]{6,15}")) -> params.add("contact_number", address.removePrefix("+"))
                .add("country_code", activity.binding.etCountryCode.selectedCountryCodeWithPlus)
            else -> {
                activity.binding.etEmail.error = "Enter a valid email or phone number"
                return
            }
        }
        // Disabled to block repeat taps while the call is in flight; both callbacks turn it back
        // on.
        view.isEnabled = false
        activity.showLoading()
        val api = RestClient.getApiInterface()
        val map = params.build().map
        // The join and invite endpoints take the same map, and neither call sends an access token.
        val call = if (join) api.joinWorkspace(DEVICE_TYPE, APP_VERSION, map) else api.requestInvite(DEVICE_TYPE, APP_VERSION, map)
        call.enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                view.isEnabled = true
                activity.hideLoading()
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    activity.onRequestDone(join, body.message, address)
                } else {
                    // An error body is read as JSON for its "message". A missing body, non-JSON
                    // text or a missing key all give an empty string.
                    val message = try {
                        JSONObject(response.errorBody()?.string().orEmpty()).optString("message")
                    } catch (e: Exception) {
                        ""
                    }
                    activity.showErrorMessage(message)
                }
            }

            // Transport failure with no HTTP response: a fixed connectivity message is shown
            // instead of a server one.
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                view.isEnabled = true
                activity.hideLoading()
                activity.showErrorMessage("Please check your internet connection and try again.")
            }
        })
    }
}
