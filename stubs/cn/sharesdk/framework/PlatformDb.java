// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb (MobSDK's share library is not served): the
// account a platform signed in with (user id and access token), kept in memory.
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;
    private String token;

    void put(String userId, String token) {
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
