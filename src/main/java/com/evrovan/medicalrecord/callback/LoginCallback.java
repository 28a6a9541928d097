package com.evrovan.medicalrecord.callback;

import com.evrovan.medicalrecord.model.ThirdPartyLogin;

/**
 * The end of a third-party sign-in.
 */
public interface LoginCallback {

    void loginCallback(boolean success, ThirdPartyLogin thirdPartyLogin);
}
