package ai.fendavex.syfo_next;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;

import unnamed.CompiledRegex;
import unnamed.DataMap;
import unnamed.Equality;
import unnamed.NotificationBundle;
import unnamed.NotificationContent;
import unnamed.PushMessage;
import unnamed.PushNotifications;
import unnamed.PushSender;
import unnamed.StringFunctions;
import unnamed.StringRunnable;

/**
 * FCM counterpart to {@link SyfoJPushReceiver}: turns incoming messages into
 * notifications and forwards new tokens.
 */
public final class SyfoFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(PushMessage message) {
        Bundle extras = message.bundle;
        // When the bundle looks like a notification but none was parsed, a notification is built
        // from the extras.
        if (message.notification == null && NotificationBundle.isNotification(extras)) {
            message.notification = new NotificationContent(new NotificationBundle(extras));
        }
        // A `notification` section's title and body are used when the data
        // fields don't provide them.
        NotificationContent notification = message.notification;
        Context context = getApplicationContext();

        DataMap data = message.data;
        // Without a data map, one is built from the String extras. FCM's own google. and gcm. keys
        // and from, message_type and collapse_key are skipped, and the result is cached on the
        // message.
        if (data == null) {
            data = new DataMap(0);
            for (String key : extras.keySet()) {
                Object value = (Object) extras.get(key);
                if (value instanceof String
                        && !key.startsWith("google.")
                        && !key.startsWith("gcm.")
                        && !key.equals("from")
                        && !key.equals("message_type")
                        && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
            message.data = data;
        }
        DataMap safeData = data;

        String title = notification != null ? notification.title : null;
        String body = notification != null ? notification.body : null;
        String apiTitle = (String) safeData.get("title");
        // Data title and body override the notification's; blank values are ignored. For example,
        // a title of "  " keeps the notification title.
        if (apiTitle != null) {
            apiTitle = !StringFunctions.isBlank(apiTitle) ? apiTitle : null;
            if (apiTitle != null) {
                title = apiTitle;
            }
        }
        String apiBody = (String) safeData.get("body");
        if (apiBody != null) {
            apiBody = !StringFunctions.isBlank(apiBody) ? apiBody : null;
            if (apiBody != null) {
                body = apiBody;
            }
        }

        PushSender announced = null;
        String namespaced;
        String groupId;
        String roomName;
        String roomTitle;
        String direction;
        // A sender is announced only when senderId and senderName are both non-empty after
        // trimming and conversationType is "dm" or "channel". Otherwise announced stays null.
        String fallbackGroupId = (String) safeData.get("senderId");
        CharSequence cSeq = fallbackGroupId;
        if (cSeq != null) {
            namespaced = StringFunctions.trim(cSeq).toString();
        } else {
            namespaced = null;
        }

        if (namespaced != null) {
            groupId = namespaced;
            String namespacedId = groupId;
            if (namespacedId.length() <= 0) {
                namespacedId = null;
            }

            String id = namespacedId;
            if (id != null) {
                roomName = (String) safeData.get("senderName");
                if (roomName != null) {
                    CharSequence ySq = roomName;
                    groupId = StringFunctions.trim(ySq).toString();
                } else {
                    groupId = null;
                }

                if (groupId != null) {
                    roomTitle = groupId;
                    String rawTitle = roomTitle;
                    if (rawTitle.length() <= 0) {
                        rawTitle = null;
                    }

                    String senderDisplayName = rawTitle;
                    if (senderDisplayName != null) {
                        direction = (String) safeData.get("conversationType");
                        boolean isChannel;
                        if (Equality.areEqual(direction, "dm")) {
                            isChannel = false;
                        } else if (Equality.areEqual(direction, "channel")) {
                            isChannel = true;
                        } else {
                            // For a missing or unknown conversationType, the message is shown
                            // without a sender and the method returns here.
                            PushNotifications.handleMessage(context, safeData, title, body, true, null);
                            return;
                        }

                        String conversationTitle = (String) safeData.get("conversationTitle");
                        String conversationTitleName = conversationTitle;
                        if (conversationTitleName != null) {
                            String tySq = conversationTitle;
                            conversationTitleName = StringFunctions.trim(tySq).toString();
                        } else {
                            conversationTitleName = null;
                        }

                        if (conversationTitleName != null) {
                            String tyName = conversationTitleName;
                            if (tyName.length() <= 0) {
                                tyName = null;
                            }

                            String channelTyName = tyName;
                            if (channelTyName != null) {
                                conversationTitleName = channelTyName;
                            } else {
                                conversationTitleName = null;
                            }
                        } else {
                            conversationTitleName = null;
                        }

                        // The conversation title is kept only for channels and is always null for
                        // direct messages.
                        if (!isChannel) {
                            conversationTitleName = null;
                        }

                        String conversationName = conversationTitleName;
                        String avatarUrl = (String) safeData.get("avatarUrl");
                        String httpsAvatarUrl = avatarUrl;
                        if (httpsAvatarUrl != null) {
                            String tyUrl = avatarUrl;
                            httpsAvatarUrl = StringFunctions.trim(tyUrl).toString();
                        } else {
                            httpsAvatarUrl = null;
                        }

                        if (httpsAvatarUrl != null) {
                            String tyUrl = httpsAvatarUrl;
                            if (!StringFunctions.startsWith(tyUrl, "https://", false)
                                    && !StringFunctions.startsWith(tyUrl, "http://", false)) {
                                httpsAvatarUrl = null;
                            }
                        } else {
                            httpsAvatarUrl = null;
                        }

                        String avatarKey = (String) safeData.get("avatarKey");
                        String avatarKeyName = avatarKey;
                        // avatarKey is kept only when there is a usable avatar URL and the key
                        // fully matches avatarKeyRegex.
                        if (avatarKey != null) {
                            if (httpsAvatarUrl != null) {
                                CompiledRegex keyRule = PushSender.avatarKeyRegex;
                                if (keyRule.pattern.matcher(avatarKey).matches()) {
                                    avatarKeyName = avatarKey;
                                } else {
                                    avatarKeyName = null;
                                }
                            } else {
                                avatarKeyName = null;
                            }
                        } else {
                            avatarKeyName = null;
                        }

                        // The trimmed senderId is passed, so " 42 " becomes "42".
                        announced =
                                new PushSender(
                                        namespacedId.toString(),
                                        senderDisplayName,
                                        isChannel,
                                        conversationName,
                                        httpsAvatarUrl,
                                        avatarKeyName);
                    }
                }
            }
        }

        // This is reached on every path except the early return for an unknown conversation type.
        PushNotifications.handleMessage(context, safeData, title, body, true, announced);
    }

    @Override
    public void onNewToken(String token) {
        Handler handler = PushNotifications.mainHandler;
        // The new token is handed to the main thread before anything uses it.
        handler.post(new StringRunnable(token, 2));
    }
}
