/*
 * Stores a message's file path in CommonData. The uuid-to-local-path entry is always written
 * first, even when empty. The url and uuid cache entry follows only if filePath is non-empty.
 */
package com.belrolin.mvp.adapter

import android.text.TextUtils
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.Message

internal class VideoUploadStatusRunnable(private val currentOrderItem: Message) : Runnable {
    override fun run() {
        CommonData.setFileLocalPath(currentOrderItem.uuid,currentOrderItem.filePath)
        if(!TextUtils.isEmpty(currentOrderItem.filePath)){
            CommonData.setCachedFilePath(currentOrderItem.url, currentOrderItem.uuid, currentOrderItem.filePath)
        }
    }

}
