package cn.sharesdk.wechat.friends;

/**
 * Stand-in (see cn.sharesdk.framework.ShareSDK): names the Wechat platform.
 */
public class Wechat {

    public static final String NAME = "Wechat";
}
