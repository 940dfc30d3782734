package unnamed;

// Who sent a pushed message, as the FCM data announced it.
public final class PushSender {
    // A key safe as a file name; other avatar keys are dropped.
    public static final CompiledRegex avatarKeyRegex = new CompiledRegex("[A-Za-z0-9_-]{1,64}");

    public final String senderId;
    public final String senderName;
    public final boolean isChannel;
    // Null for direct messages.
    public final String conversationTitle;
    // An http(s) URL or null.
    public final String avatarUrl;
    // Null unless avatarKeyRegex matches.
    public final String avatarKey;

    public PushSender(
            String senderId,
            String senderName,
            boolean isChannel,
            String conversationTitle,
            String avatarUrl,
            String avatarKey) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.isChannel = isChannel;
        this.conversationTitle = conversationTitle;
        this.avatarUrl = avatarUrl;
        this.avatarKey = avatarKey;
    }
}
