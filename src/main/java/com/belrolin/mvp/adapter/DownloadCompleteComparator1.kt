/*
 * Orders image items by transitionName descending, since o2 is compared to o1; a null item or name
 * throws.
 */
package com.belrolin.mvp.adapter

import com.belrolin.mvp.model.ImageItem

import java.util.Comparator

object DownloadCompleteComparator1 : Comparator<ImageItem> {
    override fun compare(o1: ImageItem?, o2: ImageItem?): Int {
        return o2?.transitionName!!.compareTo(o1?.transitionName!!)
    }
}
