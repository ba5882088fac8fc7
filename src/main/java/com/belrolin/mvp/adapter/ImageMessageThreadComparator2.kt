package com.belrolin.mvp.adapter

import com.belrolin.mvp.model.ImageItem
import java.util.Comparator

 /**
  * Orders ImageItems by transition name, highest first. A null name fails with
  * NullPointerException.
  */
 internal object ImageMessageThreadComparator2 : Comparator<ImageItem>{

     override fun compare(one: ImageItem, other: ImageItem): Int {
         return other.getTransitionName()!!.compareTo(one.getTransitionName()!!)
     }
}
