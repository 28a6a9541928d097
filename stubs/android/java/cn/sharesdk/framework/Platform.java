/*
 * Unlike the SDK, isClientValid here reads OUTCOME alone rather than checking whether the
 * platform's client app is installed.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in (see ShareSDK): one share target. share() and authorize() end at once with
 * ShareSDK.OUTCOME and tell the listener set before them; a sign-in that completes gives the
 * account "<name>_openid" / "<name>_token".
 */
public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;
    private PlatformDb db;

    Platform(String name) {
        this.name = name;
    }

    public boolean isClientValid() {
        return ShareSDK.OUTCOME != ShareSDK.NO_CLIENT;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public boolean isAuthValid() {
        return db != null;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void authorize() {
        if (ShareSDK.OUTCOME == ShareSDK.COMPLETE) {
            db = new PlatformDb(name + "_openid", name + "_token");
        }
        end(ACTION_AUTHORIZING, null);
    }

    public void share(ShareParams sp) {
        HashMap<String, Object> res = new HashMap<>();
        res.put("title", sp.title);
        res.put("url", sp.url);
        end(ACTION_SHARE, res);
    }

    private void end(int action, HashMap<String, Object> res) {
        if (listener == null) {
            return;
        }
        int outcome = ShareSDK.OUTCOME;
        if (outcome == ShareSDK.COMPLETE) {
            listener.onComplete(this, action, res == null ? new HashMap<String, Object>() : res);
        } else if (outcome == ShareSDK.CANCEL) {
            listener.onCancel(this, action);
        } else {
            listener.onError(this, action, new IllegalStateException(name + ": no client"));
        }
    }

    /** What is shared. */
    public static class ShareParams {
        String imageUrl, url, titleUrl, title, text;
        int shareType;

        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public void setUrl(String url) { this.url = url; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
        public void setTitle(String title) { this.title = title; }
        public void setText(String text) { this.text = text; }
        public void setShareType(int shareType) { this.shareType = shareType; }
    }
}
