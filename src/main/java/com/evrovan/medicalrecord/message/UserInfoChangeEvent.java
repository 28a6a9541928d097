/*
 * Carries the refreshed UserInfo, set once by the constructor and returned unchanged by the
 * getter.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.UserInfo;

// UserInfo 刷新事件
public class UserInfoChangeEvent {

    private UserInfo userInfo;// 用户信息

    public UserInfoChangeEvent(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

}
