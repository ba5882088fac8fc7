package com.belrolin.mvp.adapter

import com.belrolin.mvp.model.ImageItem
import java.util.Comparator

 /**
  * Compares ImageItems by transition name in reverse string order. A null name throws
  * NullPointerException.
  */
 internal object ImageMessageSelfComparator1 : Comparator<ImageItem>{

     override fun compare(one: ImageItem, other: ImageItem): Int {
         return other.getTransitionName()!!.compareTo(one.getTransitionName()!!)
     }
}
