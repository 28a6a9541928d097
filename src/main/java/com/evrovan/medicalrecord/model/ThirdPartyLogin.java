package com.evrovan.medicalrecord.model;

/**
 * The result of a third-party sign-in: the platform type, the user's open id and the access token.
 */
public class ThirdPartyLogin {

    private int type;
    private String openId;
    private String token;

    public ThirdPartyLogin(int type, String openId, String token) {
        this.type = type;
        this.openId = openId;
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public String getOpenId() {
        return openId;
    }

    public String getToken() {
        return token;
    }
}
