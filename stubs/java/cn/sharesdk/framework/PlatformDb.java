/*
 * Stand-in for the sign-in/share SDK (ShareSDK); the real service cannot be had here.
 */
package cn.sharesdk.framework;

/**
 * The account a platform was signed in with: empty until a sign-in completes.
 */
public class PlatformDb {
    private String userId;
    private String userName;

    PlatformDb() {
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    void set(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }
}
