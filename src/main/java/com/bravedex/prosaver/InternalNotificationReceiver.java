/*
 * Builds and posts one tappable reminder each time the broadcast arrives; the tap reopens Main,
 * and the notification clears itself once tapped.
 */
package com.bravedex.prosaver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Posts the reminder that Main's alarm asks for, 24 h after the first start. Its tap opens Main.
 */
public class InternalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent main = new Intent(context, Main.class);
        // The receiver's context is not an activity, so starting Main from it needs a new task.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across reminders
        // instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id makes a later reminder replace one that is still shown, so they don't
        // stack.
        NotificationManagerCompat.from(context).notify(100, builder.build());
    }
}
