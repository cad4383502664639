/*
 * Callback that RecipientListAdapter fires after it removes a recipient from its items.
 */
package com.dalrovia.droidcontrol.schedule;

public interface RecipientsChangeListener {
    void onRecipientsChanged();
}
