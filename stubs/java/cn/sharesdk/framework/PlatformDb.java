// Stand-in for ShareSDK's PlatformDb: the logged-in identity of a platform, set only by tests.
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
    /**
     * Identities live in memory only, unlike ShareSDK, which keeps this data across restarts.
     */
    private static final HashMap<String, PlatformDb> DBS = new HashMap<String, PlatformDb>();

    private String userId;
    private String userName;
    private String token;

    static PlatformDb of(String platform) {
        PlatformDb db = DBS.get(platform);
        if (db == null) {
            db = new PlatformDb();
            DBS.put(platform, db);
        }
        return db;
    }

    /** For tests: the identity the platform NAME reports; a null userId clears it. */
    public static void setIdentity(String platform, String userId, String userName, String token) {
        PlatformDb db = of(platform);
        db.userId = userId;
        db.userName = userName;
        db.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}
