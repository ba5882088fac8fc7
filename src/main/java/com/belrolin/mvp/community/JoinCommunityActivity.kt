/*
 * Shows a community's name and member count, both taken from the launching intent, and lets the
 * user join it or ask for an invite. onCreate builds a JoinCommunityViewModel for the workspace
 * id, seeds its email and binds it to the layout. The view model reports each completed request
 * back through onRequestDone.
 */
package com.belrolin.mvp.community

import android.os.Bundle
import android.widget.Toast
import com.belrolin.mvp.databinding.ActivityJoinCommunityBinding
import com.belrolin.mvp.ui.base.BaseActivity

/**
 * Join a community (workspace) by email or phone, or ask for an invite. Extras: "workspace_id",
 * "workspace_name", "members_count" (Int), optional "email" to prefill.
 */
class JoinCommunityActivity : BaseActivity() {
    /**
     * Read by the view model for the email and country-code views, so it must be set in onCreate
     * before any click can reach send.
     */
    lateinit var binding: ActivityJoinCommunityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityJoinCommunityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvCommunityName.text = intent.getStringExtra("workspace_name")
        val count = intent.getIntExtra("members_count", 0)
        // A count of 1 shows "1 member"; a missing extra defaults to 0 and shows "0 members".
        binding.tvMembersCount.text = if (count == 1) "1 member" else "$count members"
        val viewModel = JoinCommunityViewModel(this, intent.getStringExtra("workspace_id"))
        viewModel.email = intent.getStringExtra("email")
        binding.joinCommunityViewModel = viewModel
        // Applies the bindings now instead of on the next frame, so the prefilled email is already
        // in the box when the screen first draws.
        binding.executePendingBindings()
    }

    /**
     * After a join, shows the server message (or "Joined") and closes the screen; after an invite
     * request, shows the address used and stays open.
     */
    fun onRequestDone(joined: Boolean, message: String?, address: String) {
        if (joined) {
            Toast.makeText(this, message ?: "Joined", Toast.LENGTH_LONG).show()
            finish()
        } else {
            Toast.makeText(this, "Invite sent to $address", Toast.LENGTH_LONG).show()
        }
    }
}
