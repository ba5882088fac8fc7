package com.belrolin.mvp.adapter

import com.belrolin.mvp.model.ImageItem
import java.util.Comparator

 /**
  * Reverse-orders ImageItems by transition name, so "b" sorts before "a". Null names throw
  * NullPointerException.
  */
 internal object ImageMessageThreadComparator1 : Comparator<ImageItem>{

     override fun compare(one: ImageItem, other: ImageItem): Int {
         return other.getTransitionName()!!.compareTo(one.getTransitionName()!!)
     }
}
