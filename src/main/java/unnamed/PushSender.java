/*
 * Immutable sender details that LocalNotifications turns into the conversation person and avatar
 * of a message notification.
 */
package unnamed;

public final class PushSender {
    // A key safe as a file name.
    public static final CompiledRegex avatarKeyRegex = new CompiledRegex("[A-Za-z0-9_-]{1,64}");

    public final String senderId;
    public final String senderName;
    public final boolean isChannel;
    public final String conversationTitle;
    public final String avatarUrl;
    /**
     * Used as the avatar's cache file name under the avatars folder of the cache directory; when
     * it is null, the avatar is downloaded every time and never cached.
     */
    public final String avatarKey;

    public PushSender(String senderId, String senderName, boolean isChannel,
            String conversationTitle, String avatarUrl, String avatarKey) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.isChannel = isChannel;
        this.conversationTitle = conversationTitle;
        this.avatarUrl = avatarUrl;
        this.avatarKey = avatarKey;
    }
}
