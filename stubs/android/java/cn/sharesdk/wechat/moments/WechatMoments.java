package cn.sharesdk.wechat.moments;

/**
 * Stand-in (see cn.sharesdk.framework.ShareSDK): names the WechatMoments platform.
 */
public class WechatMoments {

    public static final String NAME = "WechatMoments";
}
