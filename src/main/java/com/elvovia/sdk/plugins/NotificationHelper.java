/*
 * Builds a NotificationManagerCompat from the given Context and keeps it in a public field for
 * callers to use.
 */
package com.elvovia.sdk.plugins;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

    public NotificationManagerCompat notificationManager;

    public NotificationHelper(Context context) {
        this.notificationManager = NotificationManagerCompat.from(context);
    }
}
