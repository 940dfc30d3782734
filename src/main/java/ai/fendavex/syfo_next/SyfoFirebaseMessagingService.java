/*
 * Builds the inputs for PushNotifications.handleMessage from an FCM message: a notification
 * section (taken as given or rebuilt from the raw extras), a string data map, a title and body,
 * and an optional PushSender. Non-blank data fields override the notification's title and body. A
 * sender is built only when senderId and senderName are non-empty after trimming and
 * conversationType is "dm" or "channel"; an unknown type triggers an early call with no sender.
 * New tokens are posted to the push main handler.
 */
package ai.fendavex.syfo_next;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;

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
        // When no notification section is present but the raw bundle looks like one, it is rebuilt
        // from the bundle so its title and body can be used below.
        if (message.notification == null && NotificationBundle.isNotification(extras)) {
            message.notification = new NotificationContent(new NotificationBundle(extras));
        }
        // A `notification` section's title and body are used when the data
        // fields don't provide them.
        NotificationContent notification = message.notification;
        Context context = getApplicationContext();

        DataMap data = message.data;
        // With no data map, one is rebuilt from the string-valued extras, skipping transport keys.
        // For example {title:"Hi", gcm.n.e:"1", from:"123"} becomes {title:"Hi"}. Non-string
        // values are dropped, and the result is stored back on the message.
        if (data == null) {
            data = new DataMap(0);
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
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

        String title = notification != null ? notification.title : null;
        String body = notification != null ? notification.body : null;
        // A blank data title is ignored: "  " keeps the notification's title, while "Hello"
        // replaces it. The body below follows the same rule.
        String apiTitle = data.get("title");
        if (apiTitle != null) {
            apiTitle = !StringFunctions.isBlank(apiTitle) ? apiTitle : null;
            if (apiTitle != null) {
                title = apiTitle;
            }
        }
        String apiBody = data.get("body");
        if (apiBody != null) {
            apiBody = !StringFunctions.isBlank(apiBody) ? apiBody : null;
            if (apiBody != null) {
                body = apiBody;
            }
        }

        PushSender announced = null;
        String senderId;
        String senderName;
        String rawSenderId = data.get("senderId");
        // Trimming means a value of "  " becomes empty and then null, so no sender is built.
        if (rawSenderId != null) {
            senderId = StringFunctions.trim(rawSenderId).toString();
        } else {
            senderId = null;
        }

        if (senderId != null) {
            if (senderId.length() <= 0) {
                senderId = null;
            }

            if (senderId != null) {
                String rawSenderName = data.get("senderName");
                if (rawSenderName != null) {
                    senderName = StringFunctions.trim(rawSenderName).toString();
                } else {
                    senderName = null;
                }

                if (senderName != null) {
                    if (senderName.length() <= 0) {
                        senderName = null;
                    }

                    if (senderName != null) {
                        String conversationType = data.get("conversationType");
                        boolean isChannel;
                        // A missing or unrecognised conversationType skips the sender entirely,
                        // and the remaining sender fields are never read.
                        if (Equality.areEqual(conversationType, "dm")) {
                            isChannel = false;
                        } else if (Equality.areEqual(conversationType, "channel")) {
                            isChannel = true;
                        } else {
                            PushNotifications.handleMessage(context, data, title, body, true, null);
                            return;
                        }

                        String conversationTitle = data.get("conversationTitle");
                        if (conversationTitle != null) {
                            conversationTitle = StringFunctions.trim(conversationTitle).toString();
                        }

                        if (conversationTitle != null) {
                            if (conversationTitle.length() <= 0) {
                                conversationTitle = null;
                            }
                        }

                        // Direct messages never carry a conversation title, even when the data
                        // sends one.
                        if (!isChannel) {
                            conversationTitle = null;
                        }

                        String avatarUrl = data.get("avatarUrl");
                        if (avatarUrl != null) {
                            avatarUrl = StringFunctions.trim(avatarUrl).toString();
                        }

                        if (avatarUrl != null) {
                            if (!StringFunctions.startsWith(avatarUrl, "https://", false)
                                    && !StringFunctions.startsWith(avatarUrl, "http://", false)) {
                                avatarUrl = null;
                            }
                        }

                        // The avatar key survives only with a usable URL and a full regex match;
                        // matches() tests the whole string, not a substring.
                        String avatarKey = data.get("avatarKey");
                        if (avatarKey != null) {
                            if (avatarUrl != null) {
                                if (!PushSender.avatarKeyRegex.pattern.matcher(avatarKey).matches()) {
                                    avatarKey = null;
                                }
                            } else {
                                avatarKey = null;
                            }
                        }

                        announced =
                                new PushSender(
                                        senderId,
                                        senderName,
                                        isChannel,
                                        conversationTitle,
                                        avatarUrl,
                                        avatarKey);
                    }
                }
            }
        }

        // This call is also reached with a null sender when senderId or senderName is absent or
        // empty.
        PushNotifications.handleMessage(context, data, title, body, true, announced);
    }

    @Override
    public void onNewToken(String token) {
        // The token is handed to the main handler instead of being processed on FCM's callback
        // thread.
        PushNotifications.mainHandler.post(new StringRunnable(token, 2));
    }
}
