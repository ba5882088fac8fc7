/*
 * Records a message's file path in CommonData. The url and uuid cache entry is written only when
 * filePath is non-empty. The uuid-to-local-path entry is written every time, even with an empty
 * path.
 */
package com.belrolin.mvp.adapter

import android.text.TextUtils
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.Message

internal class FileUploadStatusRunnable(private val currentOrderItem: Message) : Runnable {


    override fun run() {
        if(!TextUtils.isEmpty(currentOrderItem.filePath)){
            CommonData.setCachedFilePath(currentOrderItem.url, currentOrderItem.uuid, currentOrderItem.filePath)
        }
        CommonData.setFileLocalPath(currentOrderItem.uuid,currentOrderItem.filePath)
    }
}
