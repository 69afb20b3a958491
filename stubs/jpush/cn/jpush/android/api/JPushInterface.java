// Stand-in for the JPush SDK class cn.jpush.android.api.JPushInterface. It makes one random
// registration id per install (kept in SharedPreferences "jpush.standin"), hands it to the app's
// JPushMessageReceiver by broadcast on init, stores the badge number, and lets tests or the start
// program deliver notifications the way the SDK would (deliverArrived / deliverOpened).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public final class JPushInterface {
    /** Action the stand-in broadcasts to the app's own package; the receiver's intent-filter needs it. */
    public static final String ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE";

    private static final String PREFS = "jpush.standin";
    private static final String KEY_REG_ID = "registrationId";
    private static final String KEY_BADGE = "badge";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile boolean debug;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    /** Makes the registration id on first use, then delivers it to the app's receiver. */
    public static void init(Context context) {
        String regId = ensureRegId(context);
        if (debug) Log.d("JPushStandIn", "init, registrationId = " + regId);
        Intent intent = baseIntent(context, "register");
        intent.putExtra("registrationId", regId);
        context.sendBroadcast(intent);
    }

    /** The id made by init, or "" before init ran in this install. */
    public static String getRegistrationID(Context context) {
        String id = prefs(context).getString(KEY_REG_ID, "");
        return id == null ? "" : id;
    }

    public static void setBadgeNumber(Context context, int num) {
        prefs(context).edit().putInt(KEY_BADGE, num).apply();
    }

    /** Hands a notification to the app as "arrived" (onNotifyMessageArrived). */
    public static void deliverArrived(Context context, NotificationMessage message) {
        context.sendBroadcast(messageIntent(context, "arrived", message));
    }

    /** Hands a notification to the app as "opened" (onNotifyMessageOpened). */
    public static void deliverOpened(Context context, NotificationMessage message) {
        context.sendBroadcast(messageIntent(context, "opened", message));
    }

    private static synchronized String ensureRegId(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString(KEY_REG_ID, "");
        if (id != null && !id.isEmpty()) return id;
        // 19 hex chars, e.g. "1a0018970a3f2b4c5d6"
        StringBuilder sb = new StringBuilder(19);
        for (int i = 0; i < 19; i++) sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        id = sb.toString();
        p.edit().putString(KEY_REG_ID, id).commit();
        return id;
    }

    private static Intent messageIntent(Context context, String kind, NotificationMessage message) {
        Intent intent = baseIntent(context, kind);
        if (message != null) {
            intent.putExtra("notificationExtras", message.notificationExtras);
            intent.putExtra("notificationId", message.notificationId);
            intent.putExtra("notificationTitle", message.notificationTitle);
            intent.putExtra("notificationContent", message.notificationContent);
        }
        return intent;
    }

    private static Intent baseIntent(Context context, String kind) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("kind", kind);
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
