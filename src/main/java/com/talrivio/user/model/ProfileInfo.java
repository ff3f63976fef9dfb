/*
 * Holds the user's id, avatar, real name and mobile number, parsed from JSON text by fromJson
 * through Gson; MySelfInfo keeps one of these.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;

import java.io.Serializable;

/*
 * 用户信息 
 */

public class ProfileInfo implements Serializable {

    public String uid;
    public String avatar; //头像
    public String realname; //姓名
    public String mobile; //手机号


    public static ProfileInfo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ProfileInfo.class);
    }
}
