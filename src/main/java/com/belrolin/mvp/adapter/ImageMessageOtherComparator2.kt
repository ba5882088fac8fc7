package com.belrolin.mvp.adapter

import com.belrolin.mvp.model.ImageItem
import java.util.Comparator

 /**
  * Orders ImageItems by descending transition name. The !! makes a null name throw
  * NullPointerException.
  */
 internal object ImageMessageOtherComparator2 : Comparator<ImageItem>{

     override fun compare(one: ImageItem, other: ImageItem): Int {
         return other.getTransitionName()!!.compareTo(one.getTransitionName()!!)
     }
}
