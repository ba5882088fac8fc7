/*
 * Gson type token capturing ArrayList<MembersInfo> so that lists deserialize with their element
 * type.
 */
package com.belrolin.mvp.activity

import com.google.gson.reflect.TypeToken
import com.belrolin.mvp.data.model.creategroup.MembersInfo

import java.util.ArrayList

class MembersListToken : TypeToken<ArrayList<MembersInfo>>() {

}
