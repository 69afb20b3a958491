// Stand-in for the JPush SDK class cn.jiguang.api.utils.JCollectionAuth (the SDK is not in any
// registry). It only keeps the privacy-consent flag the app hands over before JPushInterface.init.
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
    private static volatile boolean auth;

    private JCollectionAuth() {
    }

    /** Keeps the user's consent flag; the stand-in collects nothing either way. */
    public static void setAuth(Context context, boolean auth) {
        JCollectionAuth.auth = auth;
    }
}
