// Stand-in for Firebase's RemoteMessage.Notification: the title and body of the notification section.
package unnamed;

public final class NotificationContent {
    public final String title;
    public final String body;

    public NotificationContent(NotificationBundle params) {
        title = params.bundle.getString("gcm.n.title");
        body = params.bundle.getString("gcm.n.body");
    }
}
