package com.belrolin.mvp.adapter

import com.belrolin.mvp.model.ImageItem
import java.util.Comparator

 /**
  * Sorts ImageItems with larger transition names first. Any null name throws NullPointerException
  * through !!.
  */
 internal object ImageMessageSelfComparator2 : Comparator<ImageItem>{

     override fun compare(one: ImageItem, other: ImageItem): Int {
         return other.getTransitionName()!!.compareTo(one.getTransitionName()!!)
     }
}
