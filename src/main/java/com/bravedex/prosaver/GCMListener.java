/*
 * Receives cloud push messages and turns each one into a system notification that, when tapped,
 * opens the message's url in a viewer. Each message's values are copied into instance fields,
 * which sendNotification reads at the moment it runs. When the message carries an image, a
 * background task first downloads it to use as the large icon and only then posts the
 * notification. Every notification uses the same id, so a newer push replaces the one on screen,
 * and each one shown is reported as an analytics event. Nothing is shown when the canPush
 * preference is false.
 */
package com.bravedex.prosaver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GcmListenerService;

public class GCMListener extends GcmListenerService {
    String message;
    String img;
    String iconType;
    String tickerText;
    Bitmap myBitmap;
    String title;
    boolean hasImgB;
    Tracker mTracker;
    Intent intent;
    SharedPreferences prefs;
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        message = data.getString("message");
        // Only the exact string "1" means the message carries an image url under imgUrl.
        boolean hasImg = data.getString("hasImg").equals("1");
        hasImgB = false;
        if (hasImg) {
            img = data.getString("imgUrl");
            hasImgB = true;
        }
        tickerText = data.getString("ticker");
        iconType = data.getString("iconType");
        title = data.getString("title");
        // The url value becomes an ACTION_VIEW intent, which is used as the notification's tap
        // action.
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data.getString("url")));
        // canPush defaults to true, so pushes show until the
        // preference is set to false.
        prefs = getApplicationContext().getSharedPreferences("com.bravedex.prosaver", Context.MODE_PRIVATE);
        boolean canPush = prefs.getBoolean("canPush", true);
        if(canPush) {
            if(!hasImgB)sendNotification(message, title, intent);
            else {
                // The notification is posted later from getIcon.onPostExecute, so it reads the
                // fields as they are at that time.
                new getIcon().execute(img);
            }
        }
    }
         private void sendNotification(String message, String title, Intent i) {
        // With FLAG_ONE_SHOT the pending intent can be sent only once. setAutoCancel below also
        // removes the notification when it is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, i,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // BigTextStyle lets the full message show when the notification is expanded, instead of a
        // single line.
        NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
        s.bigText(message);
        notificationBuilder.setStyle(s);

        // hasImgB is true only on the getIcon path, which calls this method only after checking
        // that myBitmap is not null.
        if (hasImgB) {
            notificationBuilder.setLargeIcon(myBitmap);
        }

        // "TC" and "IH" select their own small icons. Any other value, or a missing one, uses
        // ic_notif.
        if (iconType != null) {
            if (iconType.equals("TC")) {
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_tc);
            }else{
                if (iconType.equals("IH")) {
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_ihate);
                }else {
                    notificationBuilder.setSmallIcon(R.drawable.ic_notif);
                }
            }
        }else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notif);
        }
        // A missing or empty ticker adds no ticker text.
        if (tickerText != null) {
            if (!tickerText.equals("")) {
                notificationBuilder.setTicker(tickerText);
            }
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(564 /* ID of notification */, notificationBuilder.build());
        mTracker = ((InstaSaver)getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Push notifications")
                .setAction("Shown")
                .build());
    }

    /**
     * Downloads the image off the main thread and posts from onPostExecute on the main thread. If
     * the download yields null, no notification is posted for that message.
     */
    private class getIcon extends AsyncTask<String, Void, Void>{

        @Override
        protected Void doInBackground(String... params) {
            myBitmap = Utils.getBitmapFromURL(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(myBitmap != null)sendNotification(message, title, intent);

        }
    }
}
