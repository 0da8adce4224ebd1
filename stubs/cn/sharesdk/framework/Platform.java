// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (MobSDK's share library is not served). A
// platform here "receives the share": share() keeps the params as this platform's last share and
// reports onComplete on the main thread. showUser() signs in a local stand-in account (a user id made
// once per platform, a fresh token per sign-in) and reports onComplete; removeAccount() forgets it.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
    public static final int SHARE_IMAGE = 2;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private final String accountId = UUID.randomUUID().toString();
    private PlatformActionListener listener;
    private ShareParams lastShareParams;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Sign-in here is local either way. */
    public void SSOSetting(boolean disable) {
    }

    public boolean isAuthValid() {
        return db.getToken() != null;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void removeAccount(boolean removeCookie) {
        db.put(null, null);
    }

    public void showUser(String account) {
        db.put(account != null ? account : accountId, UUID.randomUUID().toString());
        HashMap<String, Object> res = new HashMap<>();
        res.put("userID", db.getUserId());
        complete(ACTION_USER_INFOR, res);
    }

    public void share(ShareParams params) {
        synchronized (this) {
            lastShareParams = params;
        }
        complete(ACTION_SHARE, new HashMap<String, Object>());
    }

    /** The params of the last share() on this platform, or null. */
    public synchronized ShareParams getLastShareParams() {
        return lastShareParams;
    }

    private void complete(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onComplete(Platform.this, action, res);
            }
        });
    }

    /** What to share: type, link, title, text and image (a local path or a URL). */
    public static class ShareParams {
        private int shareType;
        private String url;
        private String titleUrl;
        private String title;
        private String text;
        private String imagePath;
        private String imageUrl;

        public void setShareType(int shareType) { this.shareType = shareType; }
        public int getShareType() { return shareType; }
        public void setUrl(String url) { this.url = url; }
        public String getUrl() { return url; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
        public String getTitleUrl() { return titleUrl; }
        public void setTitle(String title) { this.title = title; }
        public String getTitle() { return title; }
        public void setText(String text) { this.text = text; }
        public String getText() { return text; }
        public void setImagePath(String imagePath) { this.imagePath = imagePath; }
        public String getImagePath() { return imagePath; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public String getImageUrl() { return imageUrl; }

        @Override
        public String toString() {
            return "ShareParams[type=" + shareType + ", url=" + url + ", titleUrl=" + titleUrl + ", title=" + title
                    + ", text=" + text + ", imagePath=" + imagePath + ", imageUrl=" + imageUrl + "]";
        }
    }
}
