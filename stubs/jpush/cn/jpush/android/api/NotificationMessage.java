// Stand-in for the JPush SDK class cn.jpush.android.api.NotificationMessage: the notification
// handed to JPushMessageReceiver callbacks. Only the fields the app reads.
package cn.jpush.android.api;

public class NotificationMessage {
    /** Custom extras as JSON text (accountId, contactKey, msgKey, pushAt, unreadTotal, ...). */
    public String notificationExtras;
    /** Id of the notification the SDK showed; 0 = none to cancel. */
    public int notificationId;
    public String notificationTitle;
    public String notificationContent;

    public NotificationMessage() {
    }
}
