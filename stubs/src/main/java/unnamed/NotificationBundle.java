// Stand-in for Firebase's NotificationParams: the notification section carried in a message's extras.
package unnamed;

import android.os.Bundle;

public final class NotificationBundle {
    public final Bundle bundle;

    public NotificationBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    // FCM flags a notification message with gcm.n.e = "1".
    public static boolean isNotification(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e"));
    }
}
