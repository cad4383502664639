/*
 * Describes one device that receives push notifications, identified by name, platform type and
 * token. It can be built from its fields or from a d value read with the same keys that toJson
 * writes, so a written value can be read back. Two recipients are equal when their type and token
 * match; the name only serves as the display name.
 */
package com.dalrovia.droidcontrol.schedule;

import org.b.d;

public class PushRecipient extends NotificationRecipient {

    public enum DeviceType {
        ANDROID,
        IOS,
        IOSDEV
    }

    private final String deviceName;
    private final DeviceType deviceType;
    private final String deviceToken;

    public PushRecipient(String deviceName, DeviceType deviceType, String deviceToken) {
        super(RecipientType.PUSH);
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.deviceToken = deviceToken;
    }

    public PushRecipient(final d json) {
        super(RecipientType.PUSH);
        this.deviceName = json.k("deviceName");
        // valueOf throws IllegalArgumentException unless the stored text exactly matches a
        // constant name, which toJson writes with name().
        this.deviceType = DeviceType.valueOf(json.k("deviceType"));
        this.deviceToken = json.k("deviceToken");
    }

    @Override
    public d toJson() {
        final d json = new d();

        // The type key is written for readers of the output; the d constructor does not read it,
        // because the type is always PUSH.
        json.a("type", RecipientType.PUSH);
        json.a("deviceName", (Object) deviceName);
        // With no device type the key is left out.
        if (deviceType != null) {
            json.a("deviceType", (Object) deviceType.name());
        }
        json.a("deviceToken", (Object) deviceToken);

        return json;
    }

    @Override
    public String getDisplayName() {
        return deviceName;
    }

    @Override
    public boolean equals(final Object another) {
        boolean equals = false;
        if (another instanceof PushRecipient) {
            PushRecipient p = (PushRecipient) another;
            // The device name is not part of equality, so renaming a device still matches the same
            // recipient.
            equals = this.deviceType.equals(p.deviceType) && this.deviceToken.equals(p.deviceToken);
        }
        return equals;
    }
}
