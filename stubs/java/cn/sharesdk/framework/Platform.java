/*
 * Stand-in for the sign-in/share SDK (ShareSDK). The real sign-in service cannot be had here:
 * asking for the user fails with an error unless a test has preset the account through
 * setTestUser. Shares are reported as done. Every answer reaches the listener on the main thread.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    /** Accounts preset by tests, by platform name: {userId, userName}. */
    private static final HashMap<String, String[]> TEST_USERS = new HashMap<String, String[]>();
    /** The signed-in account of each platform, kept across instances as the real SDK does. */
    private static final HashMap<String, PlatformDb> DBS = new HashMap<String, PlatformDb>();

    protected final Context context;
    private PlatformActionListener listener;

    public Platform(Context context) {
        this.context = context;
    }

    public abstract String getName();

    /**
     * Test hook: the next showUser on that platform signs in as this user; a null userId makes
     * the user cancel instead.
     */
    public static synchronized void setTestUser(String platformName, String userId, String userName) {
        TEST_USERS.put(platformName, new String[]{userId, userName});
    }

    /** Test hook: forgets every preset and every signed-in account. */
    public static synchronized void clearTestUsers() {
        TEST_USERS.clear();
        DBS.clear();
    }

    public boolean isValid() {
        return getDb().getUserId() != null;
    }

    public PlatformDb getDb() {
        synchronized (Platform.class) {
            PlatformDb db = DBS.get(getName());
            if (db == null) {
                db = new PlatformDb();
                DBS.put(getName(), db);
            }
            return db;
        }
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        this.listener = l;
    }

    /** Asks for the signed-in user's info; the answer goes to the listener. */
    public void showUser(String account) {
        final String[] preset;
        synchronized (Platform.class) {
            preset = TEST_USERS.get(getName());
        }
        if (preset == null) {
            final Throwable t = new IllegalStateException(
                    "The " + getName() + " sign-in service is not available here");
            post(new Runnable() {
                public void run() {
                    listener.onError(Platform.this, ACTION_USER_INFOR, t);
                }
            });
        } else if (preset[0] == null) {
            post(new Runnable() {
                public void run() {
                    listener.onCancel(Platform.this, ACTION_USER_INFOR);
                }
            });
        } else {
            getDb().set(preset[0], preset[1]);
            final HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("id", preset[0]);
            res.put("nickname", preset[1]);
            if ("Wechat".equals(getName())) {
                res.put("unionid", preset[0]);
            }
            post(new Runnable() {
                public void run() {
                    listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
                }
            });
        }
    }

    /** Signs out of this platform. */
    public void removeAccount(boolean removeCookie) {
        getDb().set(null, null);
    }

    public void share(ShareParams params) {
        post(new Runnable() {
            public void run() {
                listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
            }
        });
    }

    private void post(Runnable r) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** What a share carries. */
    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String text;
        private String imageUrl;
        private String imagePath;
        private String url;
        private String site;
        private String siteUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }
    }
}
