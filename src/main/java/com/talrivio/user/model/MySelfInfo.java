/*
 * Wraps the logged-in user's profile; mProfileInfo starts null until assigned.
 */
package com.talrivio.user.model;

public class MySelfInfo {
    /*
    * 用来对登录信息的封装
    */
    public ProfileInfo mProfileInfo;

    public MySelfInfo() {

    }

}
