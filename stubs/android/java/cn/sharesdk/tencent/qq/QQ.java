package cn.sharesdk.tencent.qq;

/**
 * Stand-in (see cn.sharesdk.framework.ShareSDK): names the QQ platform.
 */
public class QQ {

    public static final String NAME = "QQ";
}
