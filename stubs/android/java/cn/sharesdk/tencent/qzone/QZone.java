package cn.sharesdk.tencent.qzone;

/**
 * Stand-in (see cn.sharesdk.framework.ShareSDK): names the QZone platform.
 */
public class QZone {

    public static final String NAME = "QZone";
}
