package com.belrolin.mvp.live

/** One comment on a live stream: the writer's name and picture ("" for none) and the text. */
class LiveComment(val fullName: String, picture: String?, val message: String, val muid: String) {
    val picture: String = picture ?: ""
}
