/*
 * Android screen showing a group chat's name, member count, two setting rows and its member list,
 * and letting the user rename the group, change its notification level and who may send, and, when
 * admin, remove members. onCreate fills the screen from intent extras and the stored common
 * response, registers two local broadcast receivers, then requests group info; setUpData later
 * replaces the name and member list with the server's answer. Every edit sends params() plus one
 * extra key through editInfo, with the access token and workspace secret key. Receivers registered
 * in onCreate are unregistered in onDestroy.
 */
package com.belrolin.mvp.activity

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity.Companion.APP_VERSION
import com.belrolin.mvp.activity.ChatActivity.Companion.DEVICE_TYPE
import com.belrolin.mvp.adapter.GroupMembersAdapter
import com.belrolin.mvp.adapter.GroupSettingsAdapter
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.creategroup.MembersInfo
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.model.GroupMember
import com.belrolin.mvp.model.editInfo.EditInfoResponse
import com.belrolin.mvp.model.media.MediaResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import com.belrolin.mvp.ui.base.BaseActivity
import com.google.gson.Gson

/** A group chat's name, settings and members. Intent: channel_id, chat_type, label, notification, only_admin_can_message, members. */
class GroupInformationActivity : BaseActivity() {

    /**
     * Stays -1 when the intent has no channel_id; params() still sends it as the string "-1".
     */
    var channelId = -1L
    /**
     * Workspace at the currently signed-in position; supplies the user id, enUserId and secret
     * key, which fall back to empty strings when it is null.
     */
    var workspaceInfo: WorkspacesInfo? = null
    /**
     * Default 3 is kept unless the intent or the server's channelInfo supplies a chat type.
     */
    var chatType = 3
    var mediaResponseMain: MediaResponse? = null
    /**
     * After setUpData this may hold a separator row with userId -1 at index 10; count and position
     * logic skip that row.
     */
    var membersList = ArrayList<GroupMember>()
    /**
     * Built with role USER in onCreate, so isAdmin() is false until setUpData finds the user's own
     * entry in the server list.
     */
    var currentUser: GroupMember? = null
    var groupNameGlobal = ""
    /**
     * Compared by string against the NOTIFICATION_LEVEL names, both for the row label and the
     * dialog preselection.
     */
    var notificationLevel = FuguAppConstant.NOTIFICATION_LEVEL.ALL_MESSAGES.toString()
    // True when only admins may send messages.
    var sendMessages = false
    /**
     * Always exactly two rows, notifications at index 0 and send permission at index 1; the
     * settings click handler relies on this order.
     */
    val groupSettingList = ArrayList<GroupSettingsAdapter.GroupSetting>()
    var groupSettingsAdapter: GroupSettingsAdapter? = null
    var membersAdapter: GroupMembersAdapter? = null
    var tvParticipants: TextView? = null
    private lateinit var tvGroupName: TextView
    private var accessToken = ""
    /**
     * Kept so onDestroy can unregister exactly the receivers this screen added.
     */
    private val receivers = ArrayList<BroadcastReceiver>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_information)
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        toolbar.title = "Group Info"
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        tvGroupName = findViewById(R.id.tvGroupName)
        tvParticipants = findViewById(R.id.tvParticipants)
        findViewById<TextView>(R.id.tvEditName).setOnClickListener { showEditNameDialog() }

        // Intent extras only seed the screen; setUpData may overwrite the chat type and name.
        channelId = intent.getLongExtra("channel_id", -1L)
        chatType = intent.getIntExtra("chat_type", chatType)
        groupNameGlobal = intent.getStringExtra("label") ?: ""
        notificationLevel = intent.getStringExtra("notification") ?: notificationLevel
        sendMessages = intent.getBooleanExtra("only_admin_can_message", false)
        val commonResponse = CommonData.getCommonResponse()
        // Indexes the workspace list by the signed-in position, so that position must be valid for
        // the stored response.
        workspaceInfo = commonResponse.data.workspacesInfo[CommonData.getCurrentSignedInPosition()]
        accessToken = commonResponse.data.userInfo.accessToken
        currentUser = GroupMember(workspaceInfo?.fullName, workspaceInfo?.userId, null, workspaceInfo?.userImage, "USER", "", 1)
        tvGroupName.text = groupNameGlobal

        // The rows must exist before the adapter is built on the same list.
        setSettingRows()
        groupSettingsAdapter = GroupSettingsAdapter(groupSettingList) { position ->
            if (position == 0) chooseNotificationLevel() else chooseWhoCanSend()
        }
        findViewById<RecyclerView>(R.id.rvSettings).apply {
            layoutManager = LinearLayoutManager(this@GroupInformationActivity)
            adapter = groupSettingsAdapter
        }
        // The members known to the chat are shown until the server's list arrives.
        val members: ArrayList<MembersInfo>? = intent.getStringExtra("members")?.let { Gson().fromJson(it, MembersListToken().type) }
        // Every intent member gets role USER, so no admin grouping happens until the server list
        // arrives.
        members?.forEach { membersList.add(GroupMember(it.fullName, it.userId, null, it.userImage, "USER", "", 1)) }
        membersList.sortWith(MemberNameComparator1)
        membersAdapter = GroupMembersAdapter(membersList) { member, position -> askRemoveMember(member, position) }
        findViewById<RecyclerView>(R.id.rvMembers).apply {
            layoutManager = LinearLayoutManager(this@GroupInformationActivity)
            adapter = membersAdapter
        }
        showParticipants()
        // Receivers are registered before the request so updates during loading are not missed.
        registerReceivers()
        apiGetGroupInfo(true)
    }

    override fun onDestroy() {
        unregisterReceivers()
        super.onDestroy()
    }

    private fun registerReceivers() {
        val manager = LocalBroadcastManager.getInstance(this)
        for ((receiver, action) in listOf(PublicChatReceiver(this) to ChatActivity.ACTION_PUBLIC_CHAT,
                UserRemovedReceiver(this) to ChatActivity.ACTION_USER_REMOVED)) {
            manager.registerReceiver(receiver, IntentFilter(action))
            receivers.add(receiver)
        }
    }

    /**
     * Clearing the list makes a second call do nothing.
     */
    fun unregisterReceivers() {
        for (receiver in receivers) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        receivers.clear()
    }

    /**
     * Returns a new map on each call, so keys a caller adds do not carry into later requests.
     */
    private fun params() = hashMapOf("channel_id" to channelId.toString(), "en_user_id" to (workspaceInfo?.enUserId ?: ""))

    private fun secretKey() = workspaceInfo?.fuguSecretKey ?: ""

    fun apiGetGroupInfo(showLoader: Boolean) {
        if (showLoader) showLoading()
        RestClient.getApiInterface().getGroupInfo(accessToken, secretKey(), DEVICE_TYPE, APP_VERSION, params())
            .enqueue(object : ResponseResolver<MediaResponse>() {
                override fun success(response: MediaResponse?) {
                    hideLoading()
                    mediaResponseMain = response
                    setUpData(response, true)
                }

                // On failure the intent-based data stays on screen unchanged.
                override fun failure(error: APIError?) {
                    hideLoading()
                }
            })
    }

    /** Shows the group from the server's answer; with setMembers the member list is rebuilt too. */
    fun setUpData(response: MediaResponse?, setMembers: Boolean) {
        // A null response or data leaves everything as it was.
        val data = response?.data ?: return
        data.channelInfo?.let {
            chatType = it.chatType
            // A null or empty label keeps the current name.
            if (!it.label.isNullOrEmpty()) groupNameGlobal = it.label
        }
        tvGroupName.text = groupNameGlobal
        // With setMembers false only the name is refreshed.
        if (!setMembers) return
        val admins = ArrayList<GroupMember>()
        val others = ArrayList<GroupMember>()
        for (m in data.chatMembers ?: emptyList()) {
            if (m == null) continue
            // A missing role becomes USER and a missing userType becomes 1; the entry matching the
            // workspace user id becomes currentUser, giving isAdmin() its real role.
            val member = GroupMember(m.fullName, m.userId, m.email, m.userImage, m.role ?: "USER", m.status, m.userType ?: 1)
            if (m.userId == workspaceInfo?.userId) currentUser = member
            if (member.role == "ADMIN" || member.role == "OWNER") admins.add(member) else others.add(member)
        }
        // Admins and owners are listed first, each group sorted with its own comparator.
        admins.sortWith(MemberNameComparator1)
        others.sortWith(MemberNameComparator2)
        // A fresh list replaces the old one and is handed to the adapter through updateList.
        membersList = ArrayList()
        membersList.addAll(admins)
        membersList.addAll(others)
        // Inserts a blank separator with userId -1 after the first ten members; with 12 members
        // the list grows to 13 entries, indexes 0–9 and 11–12 being real members.
        if (membersList.size > 10) membersList.add(10, GroupMember("", -1, "", "", "", "", 1))
        membersAdapter?.updateList(membersList)
        membersAdapter?.notifyDataSetChanged()
        // The stored copy includes the separator row.
        com.belrolin.mvp.fugudatabase.CommonData.setGroupMembers(membersList)
        showParticipants()
    }

    private fun showParticipants() {
        // The separator is not counted: 13 entries with one separator show "12 members".
        val count = membersList.count { it.userId != -1L }
        tvParticipants?.text = "$count members"
    }

    private fun isAdmin() = currentUser?.role == "ADMIN" || currentUser?.role == "OWNER"

    private fun setSettingRows() {
        // Any value other than the two named levels, including DIRECT_MENTIONS, is labelled
        // "Direct mentions only".
        val label = when (notificationLevel) {
            FuguAppConstant.NOTIFICATION_LEVEL.ALL_MENTIONS.toString() -> "Mentions only"
            FuguAppConstant.NOTIFICATION_LEVEL.ALL_MESSAGES.toString() -> "All messages"
            else -> "Direct mentions only"
        }
        // Clearing first keeps the list at two rows if this runs again.
        groupSettingList.clear()
        groupSettingList.add(GroupSettingsAdapter.GroupSetting("Manage Notifications", label, false, false))
        groupSettingList.add(GroupSettingsAdapter.GroupSetting("Send Messages", if (sendMessages) "Only Admins" else "All Participants", false, false))
    }

    private fun showEditNameDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_group_name)
        val etGroupName = dialog.findViewById<EditText>(R.id.etGroupName)
        val btnSave = dialog.findViewById<AppCompatButton>(R.id.btnSave)
        etGroupName.setText(groupNameGlobal)
        // Puts the cursor after the current name.
        etGroupName.setSelection(groupNameGlobal.length)
        // The watcher is given the original name, the save button, the dialog and the field, so
        // saving is wired through it rather than here.
        etGroupName.addTextChangedListener(GroupNameTextWatcher(this, groupNameGlobal, btnSave, dialog, etGroupName))
        dialog.findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * On success the name is updated on screen and in the cached conversation map entry for
     * channelId; if the map has no such entry, nothing is cached.
     */
    fun editGroupName(name: String) {
        showLoading()
        val params = params()
        params["custom_label"] = name
        RestClient.getApiInterface().editInfo(accessToken, secretKey(), DEVICE_TYPE, APP_VERSION, params)
            .enqueue(object : ResponseResolver<EditInfoResponse>() {
                override fun success(t: EditInfoResponse?) {
                    hideLoading()
                    groupNameGlobal = name
                    tvGroupName.text = name
                    // The conversation map is stored per secret key, so it is read and written
                    // with the same key.
                    val map = ChatDatabase.getConversationMap(secretKey())
                    map[channelId]?.let {
                        it.label = name
                        ChatDatabase.setConversationMap(map, secretKey())
                    }
                }

                override fun failure(error: APIError?) {
                    hideLoading()
                    showErrorMessage(error?.message)
                }
            })
    }

    private fun chooseNotificationLevel() {
        // This order must match the label array below, since the chosen index picks both; an
        // unknown current level gives index -1, and the dialog preselects nothing.
        val levels = arrayOf(FuguAppConstant.NOTIFICATION_LEVEL.ALL_MESSAGES, FuguAppConstant.NOTIFICATION_LEVEL.ALL_MENTIONS,
            FuguAppConstant.NOTIFICATION_LEVEL.DIRECT_MENTIONS).map { it.toString() }
        AlertDialog.Builder(this).setTitle("Manage Notifications")
            .setSingleChoiceItems(arrayOf("All messages", "Mentions only", "Direct mentions only"), levels.indexOf(notificationLevel)) { d, which ->
                d.dismiss()
                showLoading()
                val params = params()
                params["notification"] = levels[which]
                RestClient.getApiInterface().editInfo(accessToken, secretKey(), DEVICE_TYPE, APP_VERSION, params)
                    .enqueue(NotificationSettingsResolver(this, levels[which]))
            }.show()
    }

    private fun chooseWhoCanSend() {
        AlertDialog.Builder(this).setTitle("Send Messages")
            .setSingleChoiceItems(arrayOf("All Participants", "Only Admins"), if (sendMessages) 1 else 0) { d, which ->
                d.dismiss()
                showLoading()
                val params = params()
                // Sent as the string "true" or "false".
                params["only_admin_can_message"] = (which == 1).toString()
                RestClient.getApiInterface().editInfo(accessToken, secretKey(), DEVICE_TYPE, APP_VERSION, params)
                    .enqueue(UpdateSendMessagesResolver(this, which == 1))
            }.show()
    }

    /** Admins remove other members; pos is counted without the separator row. */
    private fun askRemoveMember(member: GroupMember, position: Int) {
        // Non-admins and taps on one's own row return without any dialog.
        if (!isAdmin() || member.userId == currentUser?.userId) return
        val separator = membersList.indexOfFirst { it.userId == -1L }
        // Positions after the separator shift down by one: with the separator at 10, a tap at 12
        // gives 11 and a tap at 5 stays 5.
        val pos = if (separator in 0 until position) position - 1 else position
        AlertDialog.Builder(this).setMessage("Remove ${member.name} from this group?")
            .setPositiveButton("Yes", RemoveMemberClickListener(this, member.userId, pos))
            .setNegativeButton("No", null)
            .show()
    }
}
