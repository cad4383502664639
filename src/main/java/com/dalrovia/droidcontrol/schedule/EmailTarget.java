/*
 * Email recipient holding one address, read from and written back under the "address" key
 * alongside a "type" of EMAIL; the address also serves as the display name and as the only basis
 * of equality.
 */
package com.dalrovia.droidcontrol.schedule;

import org.b.d;

public class EmailTarget extends NotificationRecipient {

    private final String address;

    public EmailTarget(d json) {
        super(RecipientType.EMAIL);
        address = json.k("address");
    }

    @Override
    public d toJson() {
        d json = new d();
        json.a("type", RecipientType.EMAIL);
        json.a("address", (Object) address);
        return json;
    }

    @Override
    public String getDisplayName() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EmailTarget))
            return false;

        EmailTarget other = (EmailTarget) o;
        return address.equals(other.address);
    }
}
