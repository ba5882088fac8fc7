/*
 * Captures the generic type ArrayList<MembersInfo?> so that Gson can deserialize lists of that
 * element type.
 */
package com.belrolin.mvp.activity

import com.google.gson.reflect.TypeToken
import com.belrolin.mvp.data.model.creategroup.MembersInfo

import java.util.ArrayList

class MainActivityOldDirectFileShareToken1 : TypeToken<ArrayList<MembersInfo?>?>(){}
