package com.bravedex.prosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.quicksettings.Tile;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushReminderTileTest {
    Application app;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification push(String iconType, String hasImg, String imgUrl) throws Exception {
        Intent message = new Intent(app, GCMListener.class)
                .putExtra("message", "A new feature is out").putExtra("title", "News")
                .putExtra("ticker", "News!").putExtra("iconType", iconType).putExtra("hasImg", hasImg)
                .putExtra("imgUrl", imgUrl).putExtra("url", "https://www.example.com/news");
        Robolectric.buildService(GCMListener.class, message).create().startCommand(0, 1);
        // The image is fetched on the AsyncTask queue: once a later task runs, its result is posted.
        CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        assertTrue(fetched.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(564);
    }

    @Test
    public void pushShowsNotification() throws Exception {
        Notification n = push("TC", "0", null);
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new feature is out", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("News!", n.tickerText.toString());
        assertEquals("https://www.example.com/news", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void pushIconImageAndSetting() throws Exception {
        PostStandIn.start();
        assertEquals(R.drawable.ic_stat_tc, push("TC", "0", null).getSmallIcon().getResId());
        assertEquals(R.drawable.ic_stat_ihate, push("IH", "0", null).getSmallIcon().getResId());
        assertEquals(R.drawable.ic_notif, push("XX", "0", null).getSmallIcon().getResId());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        assertNull(push("TC", "1", "https://www.instagram.com/media/NoSuchPost/picture.jpg"));
        assertNotNull(push("TC", "1", "https://www.instagram.com/media/Bq3PicturePost/picture.jpg").getLargeIcon());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Utils.getPrefs(app).edit().putBoolean("canPush", false).commit();
        assertNull(push("TC", "0", null));
    }

    @Test
    public void registrationSubscribesToGlobalTopic() throws Exception {
        Robolectric.buildService(RegistrationIntent.class).create().startCommand(0, 1);
        SharedPreferences iid = app.getSharedPreferences("com.google.android.gms.iid", 0);
        PostStandIn.waitFor(() -> iid.getAll().size() == 2);
        String token = iid.getString("token|" + app.getString(R.string.gcm_defaultSenderId) + "|GCM", null);
        assertTrue(iid.getStringSet("topics|" + token, null).contains("/topics/global"));
    }

    @Test
    public void reminderOnceAfterADay() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 23 * 3600 * 1000L);
        Robolectric.buildActivity(Main.class).setup();
        assertNull(alarms.getNextScheduledAlarm());
        alarm.operation.send();
        PostStandIn.waitFor(() -> notifications.size() == 1);
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals(Main.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tileFollowsAndTogglesCapture() {
        QuickSettingsClass tile = Robolectric.buildService(QuickSettingsClass.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertTrue(Utils.getPrefs(app).getBoolean("switch", false));
        MainService.isStarted = true;
        tile.onClick();
        MainService.isStarted = false;
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Utils.getPrefs(app).getBoolean("switch", true));
    }
}
