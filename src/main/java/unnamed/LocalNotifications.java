/*
 * Shows a pushed message as a system notification that opens MainActivity when tapped. post gets
 * its builder from builder(), which also creates the channel on versions that have channels. On
 * API 28 and later, when there is a sender, post adds a conversation layout whose person icon
 * comes from avatar(). avatar reads a cached PNG first and otherwise downloads the image on the
 * calling thread, so post can block its thread for the length of the network timeouts.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import ai.fendavex.syfo_next.MainActivity;
import ai.fendavex.syfo_next.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class LocalNotifications {
    public static void post(Context ctx, JSONObject envelope, String title, String body, PushSender sender) {
        Notification.Builder builder =
                builder(ctx, "messages", R.string.messages_channel, NotificationManager.IMPORTANCE_HIGH);
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(
                        ctx, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The raw payload string goes into the notification extras so the code that handles the
        // tap can read it; the null fallback of optString leaves this extra null when the envelope
        // has no payload.
        builder.getExtras().putString("payload", envelope.optString("payload", null));
        // MessagingStyle and Person exist only from API 28, so older devices and pushes without a
        // sender keep the plain title and text.
        if (sender != null && Build.VERSION.SDK_INT >= 28) {
            Person.Builder person = new Person.Builder().setKey(sender.senderId).setName(sender.senderName);
            Bitmap avatar = avatar(ctx, sender.avatarUrl, sender.avatarKey);
            if (avatar != null) person.setIcon(Icon.createWithBitmap(avatar));
            Person from = person.build();
            // The style's single message uses the body, or the title when the body is null, and is
            // stamped with the current time.
            builder.setStyle(new Notification.MessagingStyle(from)
                    .setConversationTitle(sender.conversationTitle)
                    .setGroupConversation(sender.isChannel)
                    .addMessage(body != null ? body : title, System.currentTimeMillis(), from));
        }
        // A notification is identified by its tag plus its id, and the id here is always 1. A
        // second push with the same notificationId therefore replaces the first, and pushes
        // without one share the null tag and replace each other.
        ctx.getSystemService(NotificationManager.class)
                .notify(envelope.optString("notificationId", null), 1, builder.build());
    }

    // A builder on the given channel, which is created on 26+.
    public static Notification.Builder builder(Context ctx, String channel, int name, int importance) {
        // Before API 26 there are no channels, so the channel, name and importance are ignored.
        if (Build.VERSION.SDK_INT < 26) return new Notification.Builder(ctx);
        // The channel is created on every call; the platform keeps one channel per id, so a repeat
        // call updates its name rather than adding another channel.
        ctx.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(channel, ctx.getString(name), importance));
        return new Notification.Builder(ctx, channel);
    }

    // From the cache (by key) or fetched on this thread; null when it cannot be had.
    private static Bitmap avatar(Context ctx, String url, String key) {
        if (url == null) return null;
        // With no key the avatar is only fetched, never read from or written to the cache.
        File cached = key != null ? new File(new File(ctx.getCacheDir(), "avatars"), key) : null;
        // A missing file, or one that fails to decode, gives null and falls through to the
        // download.
        Bitmap bitmap = cached != null && cached.isFile() ? BitmapFactory.decodeFile(cached.getPath()) : null;
        if (bitmap != null) return bitmap;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read wait at most 10 s, so a stalled server delays the
            // notification instead of hanging it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // Only an image that decoded is cached, re-encoded as lossless PNG under
            // cacheDir/avatars/<key>.
            if (bitmap != null && cached != null) {
                cached.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(cached)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        } catch (IOException e) {
            // A failed fetch leaves the avatar out; a cache that cannot be written is skipped.
        } finally {
            if (connection != null) connection.disconnect();
        }
        // An IOException while writing the cache comes after decoding, so the fetched bitmap is
        // still returned; a malformed URL or a failed fetch returns null.
        return bitmap;
    }
}
