// Stand-in for Firebase's RemoteMessage: the message's extras, its parsed notification section and data.
package unnamed;

import android.os.Bundle;

public final class PushMessage {
    public final Bundle bundle;
    public NotificationContent notification;
    public DataMap data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
