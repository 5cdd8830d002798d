/*
 * Robolectric tests of MainService's capture flow. Each test starts PostStandIn and the service,
 * copies a post link, and waits for the resulting notification, screen or saved file. It then
 * follows the save, share or open action. Conditions are passed to PostStandIn.waitFor. The
 * helpers notification, finishTasks and capture are shared by the tests, and the service is
 * destroyed after each one.
 */
package com.bravedex.prosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {
    Application app;
    ServiceController<MainService> service;

    @Before
    public void startService() throws Exception {
        PostStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) gives the first start id; captureAndSavePicture later sends id 2 to
        // model a second start.
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Waits until some posted notification has exactly this body text, and returns it; if several
     * match, the last one scanned wins.
     */
    static Notification notification(String text) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Notification[] found = new Notification[1];
        PostStandIn.waitFor(() -> {
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                // String.valueOf turns a missing text into "null" rather than throwing, so
                // notifications without text just don't match.
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Queues an empty AsyncTask and waits for its onPostExecute. The default executor runs tasks
     * one at a time in order, so every task queued earlier has finished its background work by
     * then.
     */
    static void finishTasks() throws Exception {
        final boolean[] after = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
            protected void onPostExecute(Void none) { after[0] = true; }
        }.execute();
        PostStandIn.waitFor(() -> after[0]);
    }

    /**
     * Copies the link and returns the notification whose text is the string resource formatted
     * with the user name, e.g. notif_text_picture with "sunny.days".
     */
    private Notification capture(String link, int text, String user) throws Exception {
        PostStandIn.copy(link);
        return notification(app.getString(text, user));
    }

    @Test
    public void readyToCaptureWithOffAction() throws Exception {
        Notification ready = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notif_text), ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.off), ready.actions[0].title.toString());
        // The off action must stop the service by itself and clear the stored "switch" choice.
        ready.actions[0].actionIntent.send();
        PostStandIn.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(Utils.getPrefs(app).getBoolean("switch", true));
        service.destroy();
        // After destroy, a copied link must leave nothing scheduled on the main looper, even after
        // two seconds of idling.
        PostStandIn.copy(PostStandIn.PICTURE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // A capture would run on the tasks' serial executor before this one ends.
        finishTasks();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void captureAndSavePicture() throws Exception {
        // A second start command sent to the running service must not disturb capture.
        service.startCommand(0, 2); // the main screen, opened again, starts the running service again
        Notification captured = capture(PostStandIn.PICTURE, R.string.notif_text_picture, "sunny.days");
        assertNotNull(captured.getLargeIcon());
        assertEquals(app.getString(R.string.notif_save), captured.actions[0].title.toString());
        // A file already at the base name makes the save choose the next free name,
        // Bq3PictureP(1).jpg.
        new File(Utils.folder_path).mkdirs();
        new File(Utils.folder_path, "Bq3PictureP.jpg").createNewFile();
        captured.actions[0].actionIntent.send();
        Notification saved = notification(app.getString(R.string.download_success));
        assertTrue(new File(Utils.folder_path, "Bq3PictureP(1).jpg").length() > 0);
        finishTasks();
        // Exactly one save happened: no (2) copy appears once the queued tasks drain.
        assertFalse(new File(Utils.folder_path, "Bq3PictureP(2).jpg").exists());
        // The success notification opens the saved file through an ACTION_VIEW intent.
        Intent show = shadowOf(saved.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, show.getAction());
        assertTrue(show.getData().getPath().endsWith("Bq3PictureP(1).jpg"));
    }

    @Test
    public void captureAndSaveVideo() throws Exception {
        Notification captured = capture(PostStandIn.VIDEO, R.string.notif_text_video, "wave.rider");
        // A later capture must not change what the first notification's save action downloads.
        capture("https://www.instagram.com/p/Bq3OtherVideo/", R.string.notif_text_video, "tide.pool");
        captured.actions[0].actionIntent.send();
        notification(app.getString(R.string.download_success));
        final File saved = new File(Utils.folder_path, "Bq3VideoPos.mp4");
        final long length = new File("src/test/resources/posts/Bq3VideoPost01/video.mp4").length();
        // The saved file must match the resource video byte count, so nothing was cut short.
        assertEquals(length, saved.length());
        // Saving again, once its thumbnail is gone, downloads the video again.
        saved.delete();
        captured.actions[0].actionIntent.send();
        // The second download is detected by the file regaining the full length.
        PostStandIn.waitFor(() -> saved.length() == length);
    }

    @Test
    public void captureAndShare() throws Exception {
        Notification captured = capture(PostStandIn.PICTURE, R.string.notif_text_picture, "sunny.days");
        // actions[1] is share; it must start ACTION_SEND with a stream attached.
        captured.actions[1].actionIntent.send();
        final Intent[] share = new Intent[1];
        PostStandIn.waitFor(() -> (share[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertNotNull(share[0].getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void capturedItemAsScreen() throws Exception {
        // With forceNotif off, a capture opens DownloadActivity instead of posting a notification.
        Utils.getPrefs(app).edit().putBoolean("forceNotif", false).commit();
        PostStandIn.copy(PostStandIn.PICTURE);
        final Intent[] started = new Intent[1];
        PostStandIn.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The started intent is replayed into a built activity so its views can be checked once
        // loading ends.
        final DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, started[0]).setup().get();
        PostStandIn.waitFor(() -> "sunny.days".equals(((TextView) screen.findViewById(R.id.usrname)).getText().toString()));
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.displayImg)).getDrawable()).getBitmap());
        assertNotNull(((ImageView) screen.findViewById(R.id.profilePic)).getDrawable());
    }

    @Test
    public void instantDownload() throws Exception {
        Utils.getPrefs(app).edit().putBoolean("switchInstant", true).commit();
        // In instant mode, copying alone saves the file; this link form yields the name
        // pBq3VideoPo.mp4.
        PostStandIn.copy("https://instagram.com/p/Bq3VideoPost01/");
        notification(app.getString(R.string.download_success));
        assertTrue(new File(Utils.folder_path, "pBq3VideoPo.mp4").length() > 0);
    }

    @Test
    public void instantDownloadOutlivingTheService() throws Exception {
        Utils.getPrefs(app).edit().putBoolean("switchInstant", true).commit();
        PostStandIn.copy(PostStandIn.PICTURE);
        // The picture copied before destroy may still finish, but a video copied after the destroy
        // must never reach disk.
        service.destroy();
        finishTasks();
        PostStandIn.copy(PostStandIn.VIDEO);
        finishTasks();
        assertFalse(new File(Utils.folder_path, "pBq3VideoPo.mp4").exists());
    }

    @Test
    public void unwritableFolderIsAnError() throws Exception {
        Notification captured = capture(PostStandIn.PICTURE, R.string.notif_text_picture, "sunny.days");
        File blocked = new File(app.getFilesDir(), "blocked");
        blocked.createNewFile();
        // A regular file as the parent means the folder can't be created, so every save must fail.
        Utils.folder_path = new File(blocked, "InstaSaver").getPath();
        captured.actions[0].actionIntent.send();
        notification(app.getString(R.string.downloadError));
        Utils.getPrefs(app).edit().putBoolean("switchInstant", true).commit();
        PostStandIn.copy("https://instagram.com/p/Bq3PicturePost/");
        // Both the action save and the instant save must report downloadError; any success
        // notification fails the test at once.
        PostStandIn.waitFor(() -> {
            int errors = 0;
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                assertFalse(text.equals(app.getString(R.string.download_success)));
                if (text.equals(app.getString(R.string.downloadError))) errors++;
            }
            return errors == 2;
        });
    }

    @Test
    public void errors() throws Exception {
        // The MISSING link ends in the downloadError notification.
        PostStandIn.copy(PostStandIn.MISSING);
        notification(app.getString(R.string.downloadError));
        // Built without an intent, DownloadActivity finishes during setup.
        assertTrue(Robolectric.buildActivity(DownloadActivity.class).setup().get().isFinishing());
    }
}
