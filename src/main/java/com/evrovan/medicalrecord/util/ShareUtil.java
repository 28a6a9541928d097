/*
 * Shares content to, or logs in through, QQ, QZone, WeChat or WeChat Moments via ShareSDK, with
 * the int constants choosing the platform. share fills Platform.ShareParams from its non-null
 * arguments, checks that the native client is installed (except for QZone), and hands the result
 * to SharePlatformActionListener, which reports to a ShareCallback and sends a grade request.
 * login authorises the platform, and LoginPlatformActionListener turns a valid authorisation into
 * a ThirdPartyLogin carrying the user id and token. When no platform or client is found, the code
 * shows a toast and returns without calling any callback.
 */
package com.evrovan.medicalrecord.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evrovan.medicalrecord.callback.LoginCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.manager.AppManager;
import com.evrovan.medicalrecord.model.ThirdPartyLogin;

import java.util.HashMap;

public class ShareUtil {

    /**
     * The values 1 to 4 select the platform in share and login and are also stored as the type of
     * a ThirdPartyLogin.
     */
    public final static int QQTYPE = 1;
    public final static int QZONETYPE = 2;
    public final static int WECHATTYPE = 3;
    public final static int MOMTYPE = 4;

    public static void share(
            Activity activity, String title, String content,
            String url, String imageUrl,
            int type, ShareCallback shareCallback) {
        // MOMTYPE's value 4 becomes the default shareType given to setShareType, while type still
        // chooses the platform.
        share(activity, title, content, url, imageUrl, type, MOMTYPE, shareCallback);
    }

    public static void share(
            Activity activity, String title, String content,
            String url, String imageUrl,
            int type, int shareType, ShareCallback shareCallback) {

        // activity is dereferenced here without a null check, unlike login, which returns on a
        // null activity.
        AppManager.initConfigs(activity.getApplicationContext());

        Platform.ShareParams sp = new Platform.ShareParams();
        // A null argument leaves its field unset, and a non-null url fills both the link and the
        // title link.
        if (imageUrl != null) {
            sp.setImageUrl(imageUrl);
        }
        if (url != null) {
            sp.setUrl(url);
            sp.setTitleUrl(url);
        }
        if (title != null) {
            sp.setTitle(title);
        }
        if (content != null) {
            sp.setText(content);
        }
        sp.setShareType(shareType);

        // A type outside 1 to 4 leaves platform null and ends in the "分享出错" toast.
        Platform platform = null;
        if (type == QQTYPE) {
            platform = ShareSDK.getPlatform(QQ.NAME);
        } else if (type == QZONETYPE) {
            platform = ShareSDK.getPlatform(QZone.NAME);
        } else if (type == WECHATTYPE) {
            platform = ShareSDK.getPlatform(Wechat.NAME);
        } else if (type == MOMTYPE) {
            platform = ShareSDK.getPlatform(WechatMoments.NAME);
        }

        if (platform == null) {
            Toast.makeText(activity, "分享出错", Toast.LENGTH_SHORT).show();
        } else {

            // QZone is exempt from the installed-client check; for any other type a missing client
            // shows a toast and returns without calling shareCallback.
            if (!platform.isClientValid() && type != QZONETYPE) {
                if (type == QQTYPE) {
                    Toast.makeText(activity, "没有安装QQ客户端", Toast.LENGTH_SHORT).show();
                } else if (type == QZONETYPE) {
                    Toast.makeText(activity, "没有安装QZONE客户端", Toast.LENGTH_SHORT).show();
                } else if (type == WECHATTYPE || type == MOMTYPE) {
                    Toast.makeText(activity, "没有安装微信客户端", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // A null url reaches the listener as "", so the success check sees an empty string.
            // The listener is set first, so a result that comes at once is not lost.
            platform.setPlatformActionListener(new SharePlatformActionListener(activity, type,
                    shareCallback, url == null ? "" : url));
            platform.share(sp);
        }

    }

    /**
     * Returns at once on a null activity, and loginCallback may be null.
     */
    public static void login(Activity activity, int type, LoginCallback loginCallback) {

        if (activity == null) {
            return;
        }

        Platform platform = null;
        if (type == QQTYPE) {
            platform = ShareSDK.getPlatform(QQ.NAME);
        } else if (type == QZONETYPE) {
            platform = ShareSDK.getPlatform(QZone.NAME);
        } else if (type == WECHATTYPE) {
            platform = ShareSDK.getPlatform(Wechat.NAME);
        } else if (type == MOMTYPE) {
            platform = ShareSDK.getPlatform(WechatMoments.NAME);
        }

        if (platform == null) {
            Toast.makeText(activity, "分享出错", Toast.LENGTH_SHORT).show();
        } else {

            // Unlike share, this checks QZone for an installed client too.
            if (!platform.isClientValid()) {
                if (type == QQTYPE) {
                    Toast.makeText(activity, "没有安装QQ客户端", Toast.LENGTH_SHORT).show();
                } else if (type == QZONETYPE) {
                    Toast.makeText(activity, "没有安装QZONE客户端", Toast.LENGTH_SHORT).show();
                } else if (type == WECHATTYPE || type == MOMTYPE) {
                    Toast.makeText(activity, "没有安装微信客户端", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            platform.setPlatformActionListener(new LoginPlatformActionListener(activity, type, loginCallback));
            // authorize only starts authorisation; the outcome arrives later through the listener
            // set above.
            platform.authorize();
        }
    }

    /**
     * Reports only a successful login: loginCallback is never called on error or cancel.
     */
    private static class LoginPlatformActionListener implements PlatformActionListener {

        private Activity activity;
        private int type;
        private LoginCallback loginCallback;

        public LoginPlatformActionListener(Activity activity, int type, LoginCallback loginCallback) {
            this.activity = activity;
            this.type = type;
            this.loginCallback = loginCallback;
        }

        @Override
        public void onError(Platform platform, int arg1, Throwable throwable) {
            // Only the WeChat types show a toast on error; other platforms fail silently.
            if (activity != null && (type == WECHATTYPE || type == MOMTYPE)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "没有安装客户端", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onComplete(final Platform platform, int arg1, HashMap<String, Object> arg2) {
            if (activity != null) {
                // The toast and callback are moved to the UI thread, where Toast needs to run.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (platform != null) {
                            // The callback fires only when the authorisation is valid and the
                            // platform database exists; otherwise the completion is dropped
                            // without notice.
                            if (platform.isAuthValid()) {
                                if (platform.getDb() != null) {
                                    String openId = platform.getDb().getUserId();
                                    String access_token = platform.getDb().getToken();
                                    if (loginCallback != null) {
                                        // The open id is the database's user id and the token is
                                        // its access token, both tagged with the platform type.
                                        loginCallback.loginCallback(true, new ThirdPartyLogin(type, openId, access_token));
                                    }
                                    Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {

        }

    }

    /**
     * Errors toast only for the WeChat types, and cancel does nothing. Success and error reach
     * shareCallback on the main looper; success also triggers a grade request chosen from the
     * shared url.
     */
    private static class SharePlatformActionListener implements PlatformActionListener {

        private Activity activity;
        private int type;
        private ShareCallback shareCallback;
        /**
         * Never null, because share converts a null url to "".
         */
        private String shareUrl;

        public SharePlatformActionListener(Activity activity, int type,
                                           ShareCallback shareCallback, String shareUrl) {
            this.activity = activity;
            this.type = type;
            this.shareCallback = shareCallback;
            this.shareUrl = shareUrl;
        }

        @Override
        public void onError(Platform platform, int arg1, Throwable throwable) {
            if (activity != null && (type == WECHATTYPE || type == MOMTYPE)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "没有安装客户端", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if (shareCallback != null) {
                // The failure callback is posted to the main looper separately from the WeChat
                // toast above.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        shareCallback.shareCallback(false);
                    }
                });
            }
        }

        @Override
        public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
            // The grade request and the success callback both run on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 分享成功
                    if (!TextUtils.isEmpty(shareUrl) && shareUrl.indexOf("/yian/recommend") != -1) {
                        // 转发app
                        AppUtil.specialGradeRequest("zyb_share_app");
                    } else {
                        // 转发用户内容
                        AppUtil.specialGradeRequest("zyb_share_content");
                    }
                    if (shareCallback != null) {
                        shareCallback.shareCallback(true);
                    }
                }
            });
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {

        }

    }

}
