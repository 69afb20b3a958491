// Stand-in for the JPush SDK class cn.jpush.android.service.JPushMessageReceiver. The app
// subclasses it; onReceive takes the stand-in's broadcasts (see JPushInterface) and calls the
// matching callback by the "kind" extra: register / arrived / opened.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public void onRegister(Context context, String registrationId) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Any other or missing kind is dropped without a callback; the SDK's receiver also
        // delivers custom messages and connection changes, which this stub never raises.
        String kind = intent.getStringExtra("kind");
        if ("register".equals(kind)) {
            onRegister(context, intent.getStringExtra("registrationId"));
        } else if ("arrived".equals(kind)) {
            onNotifyMessageArrived(context, message(intent));
        } else if ("opened".equals(kind)) {
            onNotifyMessageOpened(context, message(intent));
        }
    }

    private static NotificationMessage message(Intent intent) {
        NotificationMessage m = new NotificationMessage();
        m.notificationExtras = intent.getStringExtra("notificationExtras");
        m.notificationId = intent.getIntExtra("notificationId", 0);
        m.notificationTitle = intent.getStringExtra("notificationTitle");
        m.notificationContent = intent.getStringExtra("notificationContent");
        return m;
    }
}
