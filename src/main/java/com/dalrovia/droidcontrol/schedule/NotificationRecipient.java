package com.dalrovia.droidcontrol.schedule;

/**
 * Target of a notification action.
 */
public abstract class NotificationRecipient {
    private final RecipientType type;

    protected NotificationRecipient(RecipientType type) {
        this.type = type;
    }

    public abstract org.b.d toJson();

    // Determines subclass to deserialize from json.
    public static NotificationRecipient fromJson(org.b.d jo) {
        // The "type" value must match a RecipientType name exactly, including case, or valueOf
        // throws IllegalArgumentException. The default branch is reached only by a constant added
        // to the enum without a case here.
        RecipientType type = RecipientType.valueOf(jo.k("type"));
        NotificationRecipient result;
        switch (type) {
            case EMAIL:
                result = new EmailTarget(jo);
                break;
            case PUSH:
                result = new PushRecipient(jo);
                break;
            default:
                throw new IllegalStateException("Can't deserialize NotificationRecipient with type " + type);
        }
        return result;
    }

    /**
     * @return Text suitable for rendering in a UI displaying this recipient.
     */
    public abstract String getDisplayName();

    public static enum RecipientType {PUSH, EMAIL}
}
