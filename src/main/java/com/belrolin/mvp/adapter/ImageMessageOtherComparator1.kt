package com.belrolin.mvp.adapter

import com.belrolin.mvp.model.ImageItem
import java.util.Comparator

/**
 * Sorts ImageItems by transition name, descending, so "b" comes before "a". A null name throws
 * NullPointerException.
 */
internal object ImageMessageOtherComparator1 : Comparator<ImageItem> {


    override fun compare(one: ImageItem, other: ImageItem): Int {
        return other.getTransitionName()!!.compareTo(one.getTransitionName()!!)
    }
}
