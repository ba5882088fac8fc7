/*
 * Helpers for chat and call code. They check running services, match a socket payload's channel,
 * report foreground state and build typing payloads. For files, getDirectory turns a workspace and
 * an extension into a folder under app storage and creates it. getFromSdcardAndDelete uses those
 * folders to find and remove a channel's stored files.
 */
package com.belrolin.mvp.util

import android.app.ActivityManager
import android.content.Context
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.fugudatabase.CommonData
import org.json.JSONObject
import java.io.File

class GeneralFunctions {

    // serviceName is the service's simple class name.
    fun isMyServiceRunning(serviceName: String?, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className.substringAfterLast('.') == serviceName }
    }

    fun isMyChannelId(channelId: Long, json: JSONObject): Boolean =
        json.has("channel_id") && json.optLong("channel_id", -1L) == channelId

    // True while this process shows something on screen.
    fun foregrounded(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // A visible but unfocused process also counts as foregrounded.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    // Payload of the typing_start / typing_stop socket events.
    fun getTypingObject(userName: String?, userId: Long, channelId: Long): JSONObject =
        JSONObject().put("channel_id", channelId).put("user_id", userId).put("full_name", userName ?: "")

    private fun root(): File {
        val context = CommonData.getContext()
        // getExternalFilesDir returns null when external storage is unavailable, and internal
        // filesDir is used instead.
        return context.getExternalFilesDir(null) ?: context.filesDir
    }

    // Folder of the files with this extension in the current workspace: <app files>/<workspace>/<ext>.
    fun getDirectory(ext: String, workspaceInfoList: List<WorkspacesInfo>?, currentPosition: Int): String {
        val workspace = workspaceInfoList?.getOrNull(currentPosition)?.workspaceId ?: "default"
        // Any workspace-id character outside letters, digits, dot, underscore and dash becomes
        // "_", and the extension is lowercased. For example, "ws 1" with "PDF" gives
        // root/ws_1/pdf.
        val dir = File(root(), workspace.replace(Regex("[^A-Za-z0-9._-]"), "_") + "/" + ext.lowercase())
        dir.mkdirs()
        return dir.path
    }

    // Deletes the app's stored files of the messages still cached for the channel.
    fun getFromSdcardAndDelete(channelId: Long, workspaceInfoList: List<WorkspacesInfo>?, currentPosition: Int) {
        // Walks both the list and the map cache. A message found in both is processed twice, and
        // the isFile check skips files already deleted.
        for (m in ChatDatabase.getMessageList(channelId) + ChatDatabase.getMessageMap(channelId).values) {
            // The extension comes from the first of image_url, url or fileName that is set. A
            // message with none of them is skipped.
            var ext = (m.image_url ?: m.url ?: m.fileName ?: continue).substringAfterLast('.')
            // PNG images are looked up under the jpg folder and with a jpg suffix.
            if (m.image_url != null && ext.equals("png", true)) ext = "jpg"
            val dir = getDirectory(ext, workspaceInfoList, currentPosition)
            // Tries each place a copy may be: the muid-suffixed name, the plain file name, the
            // local path and the sent path. Null paths are skipped.
            for (path in listOf("$dir/${m.fileName}_${m.muid}.$ext", "$dir/${m.fileName}", m.filePath, m.sentFilePath)) {
                val file = File(path ?: continue)
                if (file.isFile) file.delete()
            }
        }
    }
}
