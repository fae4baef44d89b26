package com.raltara.service;

import android.service.notification.NotificationListenerService;

/**
 * Declared so that the app is listed under notification access, which the call screens check for
 * in "enabled_notification_listeners".
 */
public class CallNotificationListener extends NotificationListenerService {
}
