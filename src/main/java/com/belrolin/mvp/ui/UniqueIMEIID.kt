/*
 * Returns a stable device identifier: the system ANDROID_ID when it is set, otherwise a random
 * UUID that is saved once in private preferences and returned on every later call.
 */
package com.belrolin.mvp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.belrolin.mvp.fugudatabase.CommonData
import java.util.UUID

// This device's id, sent with call signals: ANDROID_ID, else a random id kept in storage.
object UniqueIMEIID {
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getUniqueIMEIId(context: Context?): String {
        // A null context falls back to the app-wide one held by CommonData.
        val ctx = context ?: CommonData.getContext()
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val prefs = ctx.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }
}
