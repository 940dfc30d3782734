/*
 * Drives the push code under Robolectric by feeding it FCM messages, FCM tokens and JPush receiver
 * callbacks. It then checks three things: the notifications posted to NotificationManager, what is
 * kept in PushNotifications.prefs, and the lines Dart.sent() reports for the push channel. Helpers
 * build an FCM message from key/value pairs, find a shown notification by its tag and read its
 * extras. Static PushNotifications state is reset before each test, and the avatar test serves its
 * image from a local HttpServer.
 */
package ai.fendavex.syfo_next;

import static org.junit.Assert.*;

import android.app.*;
import android.graphics.drawable.Icon;
import android.os.*;
import android.service.notification.StatusBarNotification;
import cn.jpush.android.api.*;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * CH is the prefix of each Dart.sent() line for this channel: channel name and a space, then
     * method and argument, e.g. "ai.fendavex.next/push token f1". ON is the prefs key that records
     * JPush as started.
     */
    static final String CH = "ai.fendavex.next/push ", ON = "ai.fendavex.next.push.jpush-enabled";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    SyfoJPushReceiver rx = new SyfoJPushReceiver();

    @Before
    public void reset() {
        ShadowLog.clear();
        // These fields are static, so each test resets them or it would inherit foreground state
        // and a channel from the previous one.
        PushNotifications.inForeground = false;
        PushNotifications.channel = new PlatformChannel("ai.fendavex.next/push");
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBounds. Each message goes
     * through a freshly set-up service.
     */
    void fcm(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        Robolectric.setupService(SyfoFirebaseMessagingService.class).onMessageReceived(new PushMessage(b));
    }

    void fromBo(String... kv) {
        // Defaults for a direct message from Bo. The caller's pairs are appended and put later, so
        // they override a default key, e.g. conversationType group in the gcm.n.e case.
        List<String> all = new ArrayList<>(List.of("body", "b", "senderId", "7", "senderName", "Bo", "conversationType", "dm"));
        all.addAll(List.of(kv));
        fcm(all.toArray(new String[0]));
    }

    /**
     * Returns the extras of the active notification whose tag matches, or null when none is shown.
     */
    Bundle shown(String tag) {
        for (StatusBarNotification n : nm.getActiveNotifications()) if (tag.equals(n.getTag())) return n.getNotification().extras;
        return null;
    }

    Person person(String tag) {
        // Throws NullPointerException when nothing is shown under the tag, and gives null when the
        // notification has no messaging person.
        return shown(tag).getParcelable(Notification.EXTRA_MESSAGING_PERSON, Person.class);
    }

    /**
     * Builds the JPush-side notification; extras carry the JSON the receiver reads, such as
     * messageId.
     */
    NotificationMessage jn(String extras, int id) {
        NotificationMessage m = new NotificationMessage();
        m.notificationExtras = extras;
        m.notificationId = id;
        m.notificationTitle = "T";
        return m;
    }

    @Test
    public void fcmInBackgroundShowsSenderWithAvatar() throws Exception {
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/a.png", x -> { x.sendResponseHeaders(200, png.length); x.getResponseBody().write(png); x.close(); });
        s.start();
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/a.png";
        try {
            fcm("title", "Hi", "body", "See you", "senderId", " 42 ", "senderName", "Ann", "conversationType", "channel",
                    "conversationTitle", "Team", "avatarUrl", url, "avatarKey", "ann_1", "notificationId", "n1", "payload", "{\"kind\":\"chat\"}");
            // The tag comes from notificationId (n1), or from messageId when that is absent (n5,
            // m4).
            assertEquals(1, nm.getActiveNotifications().length);
            assertEquals("Ann", person("n1").getName());
            assertEquals(Icon.TYPE_BITMAP, person("n1").getIcon().getType());
            assertEquals("Team", shown("n1").getCharSequence(Notification.EXTRA_CONVERSATION_TITLE));
            // The downloaded avatar is cached under the cache dir at avatars/ plus the avatarKey.
            assertTrue(new File(app.getCacheDir(), "avatars/ann_1").isFile());
            // The key "../x" must not write outside the avatars folder, yet the avatar still
            // loads; a dm carries no conversation title even when one is sent.
            fromBo("conversationTitle", "Team", "avatarUrl", url, "avatarKey", "../x", "notificationId", "n2", "payload", "{}");
            assertNotNull(person("n2").getIcon());
            assertFalse(new File(app.getCacheDir(), "x").exists());
            assertNull(shown("n2").getCharSequence(Notification.EXTRA_CONVERSATION_TITLE));
            // Only /a.png is served, so /b fails and the person gets no icon.
            fromBo("avatarUrl", url.replace("a.png", "b"), "messageId", "n5");
            assertNull(person("n5").getIcon());
        } finally {
            s.stop(0);
        }
        fromBo("avatarUrl", "ftp://h/a.png", "messageId", "n3");
        assertNull(person("n3").getIcon());
        // With a blank title, the shown title is gcm.n.title, and no messaging person is attached.
        fromBo("gcm.n.e", "1", "gcm.n.title", "Sec", "title", "  ", "conversationType", "group", "messageId", "m4");
        assertEquals("Sec", shown("m4").getString(Notification.EXTRA_TITLE));
        assertNull(person("m4"));
        // With no body, the title becomes the message text.
        fcm("title", "Only title", "senderId", "7", "senderName", "Bo", "conversationType", "dm", "messageId", "m6");
        assertEquals("Only title", Notification.MessagingStyle.Message.getMessagesFromBundleArray(
                shown("m6").getParcelableArray(Notification.EXTRA_MESSAGES)).get(0).getText());
    }

    @Test
    public void fcmInForegroundGoesToDart() {
        // A set-up activity puts the app in the foreground, so the message goes to Dart instead of
        // being shown.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLog.clear();
        fcm("title", "Hi");
        assertEquals(List.of(CH + "message {title=Hi}"), Dart.sent());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void tokensGoToDartAndAreKept() {
        Robolectric.setupService(SyfoFirebaseMessagingService.class).onNewToken("f1");
        assertEquals(List.of(CH + "token f1"), Dart.sent());
        // j1 arrives before JPushSetup.start and is not forwarded; the blank id is dropped too, so
        // only j2 is sent and stored.
        rx.onRegister(app, "j1");
        JPushSetup.INSTANCE.start(app);
        rx.onRegister(app, " ");
        rx.onRegister(app, "j2");
        assertEquals(List.of(CH + "token f1", CH + "token j2"), Dart.sent());
        assertEquals("j2", PushNotifications.prefs(app).getString("token", null));
    }

    @Test
    public void dartStartsJPushAndSavesIt() {
        assertNull(JPushSetup.registrationId(app));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The Dart call both starts JPush and sets ON, so the next launch starts it again (see
        // appStartsSavedJPush).
        Dart.call("push", "startJPush", null, r -> {});
        assertNotNull(JPushSetup.registrationId(app));
        assertTrue(PushNotifications.prefs(app).getBoolean(ON, false));
    }

    @Test
    public void appStartsSavedJPush() {
        PushNotifications.prefs(app).edit().putBoolean(ON, true).commit();
        app.onCreate();
        assertNotNull(JPushSetup.registrationId(app));
    }

    @Test
    public void jpushShowsKeepsAndOpens() throws Exception {
        // The payload value is itself a JSON string, and it is what the opened event sends on.
        String pay = "{\"notificationId\":\"j1\",\"payload\":\"{\\\"kind\\\":\\\"chat\\\"}\"}";
        CustomMessage m = new CustomMessage();
        m.title = "T";
        m.extra = pay;
        rx.onMessage(app, m);
        assertNotNull(shown("j1"));
        m.extra = "{bad";
        rx.onMessage(app, m);
        // 33 arrivals, m0 to m32. The kept map holds 32 messageId to notificationId entries, so
        // the oldest, m0, is dropped. Arrived notifications are not posted again.
        for (int i = 0; i <= 32; i++) rx.onNotifyMessageArrived(app, jn("{\"messageId\":\"m" + i + "\"}", i));
        JSONObject kept = new JSONObject(PushNotifications.prefs(app).getString("ai.fendavex.next.push.jpush-shown", null));
        assertEquals(32, kept.length());
        assertFalse(kept.has("m0"));
        assertEquals(32, kept.getInt("m32"));
        assertEquals(1, nm.getActiveNotifications().length);
        // An open whose extras lack the payload sends nothing; the next one sends the payload
        // merged with its notificationId.
        rx.onNotifyMessageOpened(app, jn("{\"messageId\":\"x\"}", 1));
        rx.onNotifyMessageOpened(app, jn(pay, 1));
        assertEquals(List.of(CH + "opened {kind=chat, notificationId=j1}"), Dart.sent());
        // When JPush did not show a notification, the app posts it itself under the messageId.
        rx.onNotifyMessageUnShow(app, jn("{\"messageId\":\"u1\"}", 2));
        assertNotNull(shown("u1"));
    }
}
