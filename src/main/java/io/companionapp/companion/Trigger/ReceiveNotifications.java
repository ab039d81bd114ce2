/*
 * Callback contract with two methods, notificationReceived and updateCompanionIcons, for
 * implementers.
 */
package io.companionapp.companion.Trigger;

public interface ReceiveNotifications {
    void notificationReceived();
    void updateCompanionIcons();
}
