package cn.sharesdk.framework;

/**
 * Stand-in (see ShareSDK): the account a sign-in gave.
 */
public class PlatformDb {

    private final String userId;
    private final String token;

    PlatformDb(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
