/*
 * Passes the event IDs unchanged to EventNotifications to acknowledge support notifications.
 */
package ru.telrerex.app.features.home

import ru.telrerex.app.features.call.EventNotifications

fun acknowledgeSupportNotifications(eventIds: List<Long>) {
    EventNotifications.acknowledgeSupport(eventIds)
}
