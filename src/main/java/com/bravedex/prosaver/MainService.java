/*
 * Watches the clipboard for copied instagram.com post links while the target app is in the
 * foreground, fetches each post and saves its picture or video to a folder. onStart registers
 * ActionReceiver for "ACTIVATE" broadcasts, prepares the interstitial ad and a foreground
 * notification, and starts a one-second loop. While the app is in front, the loop keeps that
 * notification and a clipboard listener on, and removes both otherwise unless a save holds
 * stayNotif. Each new link goes to performAction, which runs getThumbnail (a preview notification
 * whose Save/Share buttons broadcast back to ActionReceiver, which starts savePicture or
 * saveVideo) or, with the "switchInstant" preference, downloadInstant. Fields such as type,
 * videoLink, filepath, stayNotif and notifCount are shared by these tasks.
 */
package com.bravedex.prosaver;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaredrummler.android.processes.ProcessManager;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainService extends Service {

    /**
     * Values carried in the "req" extra of ACTIVATE broadcasts and switched on by ActionReceiver;
     * NONE (0) is the default when the extra is missing and matches no case, so such a broadcast
     * does nothing.
     */
    private class IntentType {
        static final int NONE = 0;
        static final int SAVE = 1;
        static final int SHARE = 2;
        static final int OFF = 3;
        static final int SAVE_VIDEO = 4;
    }

    /**
     * notifCount is the id for the next preview or instant notification; it starts at 2, above the
     * id 1 used by startForeground, and only grows. Being static, it keeps counting across
     * restarts of the service within one process.
     */
    private static int notifCount = 2, priorityNotif = 0, adC = 6;
    /**
     * Reset to 0 on every onStart.
     */
    public static int dlCount;
    /**
     * Set true in onStart and false in onDestroy; static, so other code in the same process can
     * read it without a service reference.
     */
    public static boolean isStarted = false;
    /**
     * True while the foreground notification is posted, so the polling loop calls startForeground
     * only once per stretch of the app being in front.
     */
    private boolean notifShown = false;
    /**
     * Builder for the persistent foreground notification; the polling loop replaces it with a
     * fresh one each time the app leaves the foreground.
     */
    NotificationCompat.Builder notificationB;
    /**
     * Text-only clipboard used by the 1.5-second polling path on API levels below Honeycomb.
     */
    ClipboardManager cManager;
    /**
     * Last link acted on; a copy equal to it is ignored. It is reset to "" whenever setListener
     * runs on Honeycomb and later, so the same link can trigger again after re-registration.
     */
    String previousLink = "";
    Random rand1, rand2;
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    /**
     * Records whether clipboard watching is on, so setListener is called only on a real change.
     */
    boolean listenerSet = false;
    Toast t;
    PendingIntent offIntent = null;
    String type = "picture";
    /**
     * stayNotif is true while a save or download runs; the polling loop then keeps the foreground
     * notification and listener even after the app leaves the foreground.
     */
    boolean stayNotif, adnotshown, startNotif;
    SharedPreferences prefs;
    Tracker mTracker;
    AdRequest adRequest;
    InterstitialAd interstitial;
    /**
     * Set by getThumbnail and downloadInstant in the background; downloadInstant reads it to fetch
     * the video. saveVideo uses its own field of the same name instead.
     */
    String videoLink = "";
    /**
     * Absolute path of the file a save task wrote; set in doInBackground and read in
     * onPostExecute. It is one field for every task of this service.
     */
    String filepath;
    /**
     * True from onAdLoaded until onAdClosed; while it is set, showAd requests no new ad.
     */
    boolean hasLoaded = false;
    /**
     * The registered primary-clip listener, kept so setListener(false) can remove that same
     * instance; each setListener call builds a new listener.
     */
    android.content.ClipboardManager.OnPrimaryClipChangedListener clipListener;
    public static String INSTAGRAM_PACKAGE = "com.instagram.android";
    public static String IG_TV_PACKAGE = "com.instagram.igtv";

    /**
     * Returns null: the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Picks a detection method by API level: below 21 it compares the top task's package; 22 and
     * 23 use getRunning_M; 24 and above return true without checking. API 21 exactly fails the
     * first test (21 < 21) and the second (21 > 21), so it falls to the else branch and
     * getRunning.
     */
    public static boolean isForeground(Context ctx, String myPackage) {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            ActivityManager manager = (ActivityManager) ctx.getSystemService( Context.ACTIVITY_SERVICE );
            // getRunningTasks(1) returns at most the top task; get(0) expects at least one entry.
            List< RunningTaskInfo > runningTaskInfo = manager.getRunningTasks( 1 );
            ComponentName componentInfo = runningTaskInfo.get( 0 ).topActivity;
            if ( componentInfo.getPackageName().equals( myPackage ) ) return true;

        } else if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
            // getRunning_M returns "" when nothing matches, which never equals a package name, so
            // the result is false.
            if ( getRunning_M(ctx).equals(myPackage) ) return true;

        } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            // From API 24 on, every call reports foreground, so once started the polling loop
            // keeps the notification and listener on.
            return true;
        } else {
            if ( getRunning(ctx).equals(myPackage) ) return true;
        }
        return false;
    }

    /**
     * Scans the library's list of foreground app processes and returns the name of the first one
     * that is foreground and named after either package. The loop stops at the first match, so if
     * both apps are in the foreground, whichever is listed first wins.
     */
    private static String getRunning_M(Context ctx) {
        String process = "";
        AndroidAppProcess currentInfo = null;
        try {
            List< AndroidAppProcess > appList = ProcessManager.getRunningForegroundApps(ctx);
            for ( AndroidAppProcess app : appList ) {
                if ( app.foreground && (app.name.equals( INSTAGRAM_PACKAGE ) || app.name.equals( IG_TV_PACKAGE )) ) {
                    currentInfo = app;
                    break;
                }
            }
            // With no match currentInfo is still null; the NullPointerException here is caught
            // below and process stays "".
            process = currentInfo.name;
        } catch ( Exception e ) {}
        return process;
    }

    /**
     * Used on API 21: walks processes of IMPORTANCE_FOREGROUND and returns the processName of the
     * first whose processState reads 2, or "" when none does.
     */
    private static String getRunning(Context ctx) {
        String process = "";
        RunningAppProcessInfo currentInfo = null;
        try {
            // processState is not public, so it is read through reflection
            Field field = RunningAppProcessInfo.class.getDeclaredField( "processState" );
            ActivityManager systemService = (ActivityManager) ctx.getSystemService( Context.ACTIVITY_SERVICE );
            List< RunningAppProcessInfo > appList = ProcessManager.getRunningAppProcessInfo( ctx );
            for ( RunningAppProcessInfo app : appList ) {
                if ( app.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
                    continue;
                }
                Integer state = null;
                try {
                    // If reading the field fails, state stays null and this process is skipped.
                    state = field.getInt( app );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                // 2: process state of the top activity
                if ( state != null && state == 2 ) {
                    currentInfo = app;
                    break;
                }
            }
            // No matching process leaves currentInfo null; the exception is caught and "" is
            // returned.
            process = currentInfo.processName;
        } catch ( Exception e ) {}
        return process;
    }

    /**
     * Receives the ACTIVATE broadcasts sent by the notification actions. onStart registers it with
     * the package's ".permission.ACTIVATE" permission, so a sender must hold that permission for
     * its broadcast to be delivered.
     */
    private BroadcastReceiver ActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The plain content intent from instantiateNotif carries only "empty", so it arrives
            // here as NONE and nothing happens.
            switch ( intent.getIntExtra( "req", IntentType.NONE ) ) {

                case IntentType.SAVE:
                    // The notif_id extra is the preview's own notification id, so savePicture's
                    // progress and result notifications replace the preview. cache is false, so
                    // the file goes to the save folder.
                    new savePicture( intent.getIntExtra( "notif_id", 0 ), intent.getStringExtra( "thumbnail" ), intent.getStringExtra( "filename" ), false ).execute();
                    break;

                case IntentType.SAVE_VIDEO:
                    // The video URL comes from the intent extra, fixed when the preview was built,
                    // not from the shared videoLink field.
                    new saveVideo( intent.getIntExtra( "notif_id", 0 ), intent.getStringExtra( "thumbnail" ), intent.getStringExtra( "filename" ), intent.getStringExtra( "video" ) ).execute();
                    break;


                // Decodes the cached preview PNG, deletes the cache file, inserts the bitmap into
                // MediaStore and offers the returned content URI through an ACTION_SEND chooser.
                // Since the file is deleted here, one cached thumbnail can be used only once.
                case IntentType.SHARE:
                    try {
                        String thumbnail = intent.getStringExtra( "thumbnail" );
                        FileInputStream streamIn = openFileInput( thumbnail );
                        Bitmap bitmap = BitmapFactory.decodeStream( streamIn );
                        streamIn.close();
                        File dir = getFilesDir();
                        File file = new File( dir, thumbnail );
                        file.delete();
                        Intent i = new Intent( Intent.ACTION_SEND );
                        String path = MediaStore.Images.Media.insertImage( MainService.this.getContentResolver(), bitmap, "", null );
                        Uri screenshotUri = Uri.parse( path );
                        i.setType( "image/*" );
                        i.putExtra( Intent.EXTRA_STREAM, screenshotUri );

                        // Closing system dialogs collapses the notification shade so the share
                        // chooser is visible.
                        sendBroadcast( new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS ) );
                        // A service is not an activity, so starting one needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        startActivity( i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
                    } catch ( Exception e1 ) {
                        e1.printStackTrace();
                    }
                    break;

                case IntentType.OFF:
                    // commit writes "switch" = false synchronously before stopSelf ends the
                    // service; onDestroy then unregisters the receiver and stops the loop.
                    prefs.edit().putBoolean( "switch", false ).commit();
                    stopSelf();
                    break;

            }

        }

    };

    /**
     * Keeps only the last path segment, e.g. "x/y/ABC" becomes "ABC", so the saved file goes
     * straight into the target folder; null stays null.
     */
    private static String baseName(String name) {
        return name == null ? null : new File( name ).getName();
    }

    /**
     * Default mode shows a preview first; with "switchInstant" set, the post is saved right away.
     */
    private void performAction(String copiedLink) {
        if ( !prefs.getBoolean( "switchInstant", false ) ) new getThumbnail().execute( copiedLink );
        else new downloadInstant().execute( copiedLink );
    }

    /**
     * handler runs the one-second foreground check; clipboardHandler runs the 1.5-second clipboard
     * poll on old API levels.
     */
    private Handler handler = new Handler();
    private Handler clipboardHandler = new Handler();
    /**
     * Polling check for API levels below Honeycomb: each run reads the clipboard and reschedules
     * itself after 1500 ms until stopClipboardListener removes it.
     */
    private Runnable clipboardCheck = new Runnable() {
        @Override
        public void run() {
            if ( cManager.hasText() ) {
                // getText returns a CharSequence; the cast expects it to be a String.
                String finalLink = (String) cManager.getText();
                // Only links starting with these two https prefixes trigger an action. The
                // previousLink test stops a clipboard that keeps the same link from being fetched
                // again every 1.5 seconds.
                if ( (finalLink.startsWith( "https://instagram.com/" ) || finalLink.startsWith( "https://www.instagram.com/" ))
                        && !finalLink.equals( previousLink ) ) {
                    previousLink = finalLink;
                    performAction( finalLink );
                }
            }
            clipboardHandler.postDelayed( this, 1500 );
        }
    };

    private void startClipboardListener() {
        // The first check runs at once on the calling thread; later checks come from
        // clipboardHandler.
        clipboardCheck.run();
    }

    private void stopClipboardListener() {
        clipboardHandler.removeCallbacks( clipboardCheck );
    }

    @SuppressLint("NewApi")
    private void setListener(boolean i) {
        if ( currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
            final android.content.ClipboardManager ccManager;
            ccManager = (android.content.ClipboardManager) MainService.this.getSystemService( Context.CLIPBOARD_SERVICE );
            previousLink = "";
            android.content.ClipboardManager.OnPrimaryClipChangedListener listener = new android.content.ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // Only clips described as plain text are looked at.
                    if ( ccManager.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_PLAIN ) ) {
                        // Concatenating with "" turns null text into "null", which fails the
                        // prefix test below.
                        String finalLink = "" + ccManager.getPrimaryClip().getItemAt( 0 ).getText();
                        if ( (finalLink.startsWith( "https://instagram.com/" ) || finalLink.startsWith( "https://www.instagram.com/" ))
                                && !finalLink.equals( previousLink ) ) {
                            previousLink = finalLink;
                            performAction( finalLink );
                            // In instant mode the listener removes itself after one link;
                            // downloadInstant.onPostExecute calls setListener(true) to attach a
                            // fresh one once the download is done.
                            if ( prefs.getBoolean( "switchInstant", false ) ) ccManager.removePrimaryClipChangedListener( this );
                        }
                    }
                }
            };
            if ( i ) {
                clipListener = listener;
                ccManager.addPrimaryClipChangedListener( listener );
            } else if ( clipListener != null ) {
                ccManager.removePrimaryClipChangedListener( clipListener );
                clipListener = null;
            }
        } else {
            if ( i ) startClipboardListener();
            else stopClipboardListener();
        }
    }

    /**
     * Builds the base notification used everywhere: app name as title, the given text, service
     * category, no timestamp, app icons. Tapping it sends an ACTIVATE broadcast without "req",
     * which does nothing. min lowers priority for the persistent foreground notification; result
     * notifications pass false.
     */
    private NotificationCompat.Builder instantiateNotif(String contentText, boolean min) {
        NotificationCompat.Builder notifC = new NotificationCompat.Builder( getApplicationContext() );
        // Request code 0 with flags 0 means every notification's content intent is the same
        // PendingIntent, since all the intents are equal.
        PendingIntent contentIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, new Intent( "ACTIVATE" ).putExtra( "empty", true ).addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES ), 0 );
        notifC.setAutoCancel( false );
        notifC.setContentTitle( getString( R.string.app_name ) );
        notifC.setContentText( contentText );
        if ( min ) {
            notifC.setPriority( Notification.PRIORITY_MIN );
        }
        notifC.setCategory( Notification.CATEGORY_SERVICE );
        notifC.setShowWhen( false );
        notifC.setSmallIcon( R.drawable.ic_notif );
        notifC.setLargeIcon( BitmapFactory.decodeResource( getResources(),
                R.mipmap.ic_launcher ) );
        notifC.setContentIntent( contentIntent );
        return notifC;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart( intent, startId );
        isStarted = true;
        MobileAds.initialize(this,Utils.app_id);
        dlCount = 0;
        rand1 = new Random();
        rand2 = new Random();
        // unregisterReceiver throws when the receiver is not registered, as on the first start;
        // that exception is ignored.
        try { unregisterReceiver( ActionReceiver ); } catch ( Exception e ) {}
        registerReceiver(ActionReceiver, new IntentFilter("ACTIVATE"), getPackageName() + ".permission.ACTIVATE", null);

        // The application object is cast to InstaSaver to get the shared analytics tracker.
        mTracker = ((InstaSaver) getApplication()).getDefaultTracker();


        // One ad request is built here and reused for every load in showAd.
        adRequest = new AdRequest.Builder()
                .addTestDevice("7D370E3ED0AA10E8DC35196FEB2E84F6")
                .build();

        interstitial = new InterstitialAd(getApplicationContext());
        interstitial.setAdUnitId(Utils.inter_id);
        // The listener shows the ad as soon as it loads, so a load started by showAd ends with the
        // ad on screen.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitial.show();
                hasLoaded = true;

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                hasLoaded = false;
            }
        });

        // Request code OFF (3) keeps this PendingIntent apart from the code-0 content intent,
        // which has other extras.
        offIntent = PendingIntent.getBroadcast(getApplicationContext(), IntentType.OFF, new Intent("ACTIVATE").putExtra("req", IntentType.OFF), 0);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        cManager = (ClipboardManager) getSystemService( CLIPBOARD_SERVICE );
        prefs = Utils.getPrefs( getApplicationContext() );
        // Save folder from preference "folderSave", defaulting to an "InstaSaver" folder under the
        // public Movies directory; the save tasks read Utils.folder_path when they run.
        Utils.folder_path = prefs.getString( "folderSave", Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES ).getAbsolutePath() + "/InstaSaver" );
        startNotif = true;
        notificationB = instantiateNotif( getString( R.string.notif_text ), true );
        // Adds the off button, which broadcasts req = OFF to ActionReceiver.
        notificationB.addAction( R.drawable.ic_action_content_clear, getString( R.string.off ), offIntent );

        // Drops any loop run still pending from an earlier start so only one loop polls.
        handler.removeCallbacksAndMessages( null );
        // Each run checks both packages; in the foreground it posts the notification and turns on
        // clipboard watching once, otherwise it tears them down unless stayNotif is set.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if ( isForeground(getApplicationContext(), INSTAGRAM_PACKAGE) || isForeground(getApplicationContext(), IG_TV_PACKAGE)) {
                    if ( !notifShown ) {
                        notificationB.setTicker( getString( R.string.readyCapture ) );
                        // Id 1 for the foreground notification; notifCount starts at 2, so result
                        // notifications do not replace it.
                        startForeground( 1, notificationB.build() );
                        notifShown = true;
                        // On old API levels the clipboard is cleared so polling does not act on a
                        // link copied before the app came to the front.
                        if ( currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB ) {
                            cManager.setText( "" );
                            previousLink = "";
                        }
                        if ( !listenerSet ) setListener( true );
                        listenerSet = true;
                    }
                } else {
                    // While a save runs, stayNotif keeps the service in the foreground and the
                    // listener attached.
                    if ( !stayNotif ) {
                        stopForeground( true );
                        notifShown = false;
                        if ( listenerSet ) setListener( false );
                        listenerSet = false;
                        // A fresh builder is made for the next time the app comes to the front.
                        notificationB = instantiateNotif( getString( R.string.notif_text ), true );
                    }
                }
                // Reschedules itself every 1000 ms until onDestroy or the next onStart removes the
                // callbacks.
                handler.postDelayed( this, 1000 );
            }
        };
        // The first check runs at once, synchronously.
        task.run();
    }

    /**
     * Called after every save; Math.random() is in [0, 1), so values below 0.3 request an ad about
     * 30% of the time.
     */
    private void checkCount() {
        if (Math.random() < 0.3) {
            showAd();
        }
    }

    /**
     * Only starts a load; the ad is shown from onAdLoaded. While hasLoaded is true, no new request
     * is made.
     */
    private void showAd() {
        if ( !hasLoaded ) {
            interstitial.loadAd( adRequest );
        }
    }

    /**
     * Cancels the previous toast so quick messages replace each other instead of queuing.
     */
    private void showToast(String text) {
        if ( t != null ) t.cancel();
        t = Toast.makeText( getApplicationContext(), text, Toast.LENGTH_SHORT );
        t.show();
    }

    /**
     * Posts or replaces the notification with the given id.
     */
    private void showNotification(int id, NotificationCompat.Builder notif, boolean headsUp) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from( getApplicationContext() );
        notificationManagerCompat.notify(id, notif.build());
    }

    /**
     * Uses notifCount as it is at call time; getThumbnail posts before incrementing, so the
     * preview's id equals the notif_id stored in its Save intent.
     */
    private void showNotification(NotificationCompat.Builder notif, boolean headsUp) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from( getApplicationContext() );
        notificationManagerCompat.notify(notifCount, notif.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStarted = false;
        try {
            unregisterReceiver( ActionReceiver );
        } catch ( Exception e ) {}
        stopForeground( true );
        handler.removeCallbacksAndMessages( null );
        if ( listenerSet ) setListener( false );
        listenerSet = false;
    }

    /**
     * Preview flow: in the background, loads the post page, parses the JSON assigned to
     * window._sharedData and collects username, shortcode, image, profile picture and video flag,
     * then caches the image as a PNG. onPostExecute posts a preview with Save/Share actions, or
     * opens DownloadActivity when "forceNotif" is off.
     */
    private class getThumbnail extends AsyncTask< String, Void, Void > {
        Bitmap thumbnail;
        Bitmap usr_pic;
        String tempFileName, mFileName;
        String title = "NOTHING";
        int savePRC, sharePRC, saveVRC;
        JSONObject media;
        Document doc;

        /**
         * Random request codes give each preview its own PendingIntents; with equal codes,
         * FLAG_UPDATE_CURRENT would rewrite the extras of an older preview's buttons.
         */
        protected getThumbnail() {
            savePRC = new Random().nextInt();
            sharePRC = new Random().nextInt();
            saveVRC = new Random().nextInt();
        }


        private String getMetaContent(String attr) throws Exception {
            return doc.getElementsByAttributeValue( "property", attr ).first().attr( "content" );
        }

        @Override
        protected Void doInBackground(String... param) {
            try {
                doc = Jsoup.connect( param[0] ).get();
                // Takes the text after the marker and before the next closing script tag. Without
                // the marker, index [1] throws, the catch runs and title stays "NOTHING".
                String jsonString = doc.html().split( "<script type=\"text/javascript\">window._sharedData = " )[1].split( "</script>" )[0];
                // Path to the post: entry_data.PostPage[0].graphql.shortcode_media; any missing
                // key throws a JSONException caught below.
                media = new JSONObject( jsonString ).getJSONObject( "entry_data" ).getJSONArray( "PostPage" ).getJSONObject( 0 ).getJSONObject( "graphql" ).getJSONObject( "shortcode_media" );
                JSONObject owner = media.getJSONObject( "owner" );
                title = owner.getString( "username" );
                mFileName = media.getString( "shortcode" );
                thumbnail = Utils.getBitmapFromURL(media.getString( "display_url" ) );
                usr_pic = Utils.getBitmapFromURL( owner.getString( "profile_pic_url" ) );
                boolean isVid = media.getBoolean( "is_video" );
                // type is a service-wide field that onPostExecute reads to choose the picture or
                // video layout.
                if ( !isVid ) type = "picture";
                else {
                    videoLink = media.getString( "video_url" );
                    type = "video";
                }
                // Cache name from the current counter, e.g. "cache-2.png" when notifCount is 2;
                // the Save/Share handlers read this file and delete it.
                tempFileName = "cache-" + Integer.toString( notifCount ) + ".png";
                FileOutputStream out = openFileOutput( tempFileName, Context.MODE_PRIVATE );
                thumbnail.compress( Bitmap.CompressFormat.PNG, 100, out );
                out.close();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute( result );
            NotificationCompat.Builder notifThumb = instantiateNotif( getString( R.string.wait ), false );


                // title still holding the initial "NOTHING" means parsing stopped before the
                // username was read; a null thumbnail means the image download failed. Either case
                // leads to the error notification.
                if ( title != "NOTHING" && thumbnail != null ) {
                    // forceNotif defaults to true; false skips the preview and hands the parsed
                    // JSON to DownloadActivity under the key "jsondd".
                    if ( prefs.getBoolean( "forceNotif", true ) ) {
                        notifThumb.setLargeIcon( Bitmap.createScaledBitmap( thumbnail, 120, 120, false ) );
                        if ( type.equals( "picture" ) ) {
                            notifThumb.setTicker( getString( R.string.picture_captured, title ) );
                            showToast( getString( R.string.picture_captured, title ) );
                            notifThumb.setContentText(getString( R.string.notif_text_picture, title ));
                            // notif_id is the notifCount used by showNotification below, so the
                            // Save flow replaces this preview notification.
                            PendingIntent saveIntent = PendingIntent.getBroadcast( getApplicationContext(), savePRC, new Intent( "ACTIVATE" ).putExtra( "req", IntentType.SAVE ).putExtra("notif_id",notifCount).putExtra( "thumbnail", tempFileName ).putExtra("filename",mFileName), PendingIntent.FLAG_UPDATE_CURRENT );
                            PendingIntent shareIntent = PendingIntent.getBroadcast( getApplicationContext(), sharePRC, new Intent( "ACTIVATE" ).putExtra( "req", IntentType.SHARE ).putExtra( "thumbnail", tempFileName ), PendingIntent.FLAG_UPDATE_CURRENT );
                            notifThumb.setContentIntent( saveIntent );
                            notifThumb.addAction( R.drawable.ic_action_file_download, getString( R.string.notif_save ), saveIntent );
                            notifThumb.addAction( R.drawable.ic_action_social_share, getString( R.string.notif_share ), shareIntent );
                            mTracker.send( new HitBuilders.EventBuilder().setCategory( "Captured" ).setAction( "Photo" ).build() );
                        } else {
                            notifThumb.setTicker( getString( R.string.video_captured, title ) );
                            showToast( getString( R.string.video_captured, title ) );
                            notifThumb.setContentText(getString( R.string.notif_text_video, title ));
                            PendingIntent saveIntent = PendingIntent.getBroadcast( getApplicationContext(), saveVRC, new Intent( "ACTIVATE" ).putExtra( "req", IntentType.SAVE_VIDEO ).putExtra("notif_id",notifCount).putExtra( "thumbnail", tempFileName ).putExtra("filename",mFileName).putExtra( "video", media.optString( "video_url" ) ), PendingIntent.FLAG_UPDATE_CURRENT );
                            PendingIntent share_clip = null;
                            notifThumb.setContentIntent( saveIntent );
                            notifThumb.addAction( R.drawable.ic_action_file_download, getString( R.string.notif_save ), saveIntent );
                            notifThumb.addAction( R.drawable.ic_action_social_share, getString( R.string.notif_share ), share_clip );
                            mTracker.send( new HitBuilders.EventBuilder().setCategory( "Captured" ).setAction( "Video" ).build() );
                        }
                        showNotification( notifThumb, true );
                        // Advanced only after a preview is posted, so each preview keeps a
                        // distinct id.
                        notifCount++;
                    } else {
                        Intent i = new Intent( getApplicationContext(), DownloadActivity.class );
                        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        i.putExtra( "jsondd", media.toString() );
                        startActivity( i );
                    }
                } else {
                    notifThumb.setTicker( getString( R.string.downloadError ) );
                    notifThumb.setContentText( getString( R.string.downloadError ) );
                    // The error notification uses the current notifCount without advancing it, so
                    // the next preview or instant download reuses that id and replaces the error.
                    showNotification( notifThumb, true );
                }

        }
    }


    /**
     * Writes the cached preview image as a JPEG, either into the save folder with a progress
     * notification or, with cache set, to a single temp file in the cache directory without
     * notifications.
     */
    private class savePicture extends AsyncTask< Void, Void, Void > {
        NotificationCompat.Builder notifP;
        Bitmap thumbnailP;
        String mFileName;
        int notifId;
        boolean cache, error;

        /**
         * Reads the cached PNG and deletes it right away; this runs on the receiver's thread. If
         * the file cannot be read, thumbnailP stays null and onPreExecute shows nothing.
         */
        public savePicture(int id, String thumb, String filename, boolean cacheP) {
            notifId = id;
            cache = cacheP;
            mFileName = baseName( filename );
            try {
                FileInputStream streamIn = openFileInput( thumb );
                thumbnailP = BitmapFactory.decodeStream( streamIn );
                streamIn.close();
                File dir = getFilesDir();
                File file = new File( dir, thumb );
                file.delete();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // stayNotif keeps the foreground notification during the save; progress is
            // indeterminate because compressing reports no percentage.
            if ( !cache && thumbnailP != null ) {
                stayNotif = true;
                notifP = instantiateNotif( getString( R.string.downloading ), false );
                notifP.setLargeIcon( Bitmap.createScaledBitmap( thumbnailP, 120, 120, false ) );
                notifP.setProgress( 0, 0, true );
                showNotification( notifId, notifP, false );
            }
        }

        @Override
        protected Void doInBackground(Void... param) {
            File file;
            if ( !cache ) {
                File dir = new File( Utils.folder_path );
                if ( !dir.exists() ) {
                    dir.mkdirs();
                }
                int count = 0;
                // Names use the first 11 characters plus ".jpg"; taken names get a counter, e.g.
                // "ABCDEFGHIJKLM" gives "ABCDEFGHIJK.jpg", then "ABCDEFGHIJK(1).jpg",
                // "ABCDEFGHIJK(2).jpg". A shorter name is used whole.
                file = new File( dir, mFileName.substring(0,Math.min(11, mFileName.length()))+".jpg" );
                while ( file.exists() ) {
                    count++;
                    file = new File( dir, mFileName.substring(0,Math.min(11, mFileName.length())) + "(" + Integer.toString( count ) + ")" + ".jpg" );
                }
            } else {
                // In cache mode the same "temp.jpg" is overwritten by each save.
                file = new File( getApplicationContext().getCacheDir(), "temp.jpg" );
            }
            filepath = file.getAbsolutePath();
            try {
                FileOutputStream fOut = new FileOutputStream( file );
                thumbnailP.compress( Bitmap.CompressFormat.JPEG, 100, fOut );
                fOut.flush();
                fOut.close();
                // Utils.galleryAddPic is given the path only after the stream is closed.
                Utils.galleryAddPic(getApplicationContext(),filepath);
            } catch ( Exception e ) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute( result );
            // Cleared before the result is shown, so the next one-second check may drop the
            // foreground notification if the app is no longer in front.
            stayNotif = false;
            checkCount();
            // notifP is null when nothing was shown in onPreExecute; then no result notification
            // is posted.
            if ( !cache && notifP != null && error ) {
                notifP.setProgress( 0, 0, false );
                notifP.setContentText( getString( R.string.downloadError ) );
                notifP.setTicker( getString( R.string.downloadError ) );
                showNotification( notifId, notifP, true );
            } else if ( !cache && notifP != null ) {
                Intent intent = Utils.getShowIntent(getApplicationContext(), filepath, "image/*");
                notifP.setTicker( getString( R.string.picture_downloaded ) );
                showToast( getString( R.string.picture_downloaded ) );
                notifP.setContentText( getString( R.string.download_success ) );
                notifP.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0, intent, 0 ) );
                notifP.setProgress( 0, 0, false );
                showNotification( notifId, notifP, true );
                mTracker.send( new HitBuilders.EventBuilder().setCategory( "Download" ).setAction( "Photo" ).build() );
            }
        }
    }


    /**
     * Streams the video URL into the save folder as "<first 11 chars>.mp4", updating the
     * notification in 3% steps, and then posts success or video_error under the preview's id.
     */
    private class saveVideo extends AsyncTask< Void, Integer, Void > {
        NotificationCompat.Builder notifV;
        Bitmap thumbnailV;
        /**
         * This videoLink shadows the service field, so a later post changing the shared value does
         * not affect this download.
         */
        String mFileName, videoLink;
        boolean error = false;
        int oldvalue = 0, notifId;

        /**
         * Like savePicture, reads and deletes the cached thumbnail; a missing file only leaves the
         * large icon unset.
         */
        protected saveVideo(int id, String thumb, String fileName, String video) {
            notifId = id;
            videoLink = video;
            mFileName = baseName( fileName );
            try {
                FileInputStream streamIn = openFileInput( thumb );
                thumbnailV = BitmapFactory.decodeStream( streamIn );
                streamIn.close();
                File dir = getFilesDir();
                File file = new File( dir, thumb );
                file.delete();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifV = instantiateNotif( getString( R.string.downloading ), false );
            if ( thumbnailV != null ) notifV.setLargeIcon( Bitmap.createScaledBitmap( thumbnailV, 120, 120, false ) );
            showToast( getString( R.string.downloading ) );
            // Non-indeterminate with max 0 until the first progress update sets max 100.
            notifV.setProgress( 0, 0, false );
            showNotification( notifId, notifV, false );
            stayNotif = true;
        }

        @Override
        protected Void doInBackground(Void... param) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL( videoLink );
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // A non-200 status sets error, so onPostExecute reports video_error.
                if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) error = true;
                int fileLength = connection.getContentLength();
                File dir = new File( Utils.folder_path );
                if ( !dir.exists() ) {
                    dir.mkdirs();
                }
                input = connection.getInputStream();
                // No "(n)" suffix is added here, unlike savePicture, so a file with the same name
                // is replaced.
                filepath = new File( dir, mFileName.substring(0,Math.min(11, mFileName.length())) + ".mp4" ).getAbsolutePath();
                output = new FileOutputStream(filepath);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks and checks for cancellation before each write.
                while ( (count = input.read( data )) != -1 ) {
                    if ( isCancelled() ) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // total is a long, so total * 100 does not overflow; e.g. 1,500,000 of
                    // 3,000,000 bytes gives 50. Content length is -1 when unknown, and then no
                    // progress is published.
                    if ( fileLength > 0 ) publishProgress( (int) (total * 100 / fileLength) );
                    output.write( data, 0, count );
                }
            } catch ( Exception e ) {
                error = true;
            } finally {
                try {
                    if ( output != null ) output.close();
                    if ( input != null ) input.close();
                } catch ( IOException ignored ) {}
                if ( connection != null ) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate( values );
            // Redraws only when the percentage rose by at least 3 since the last redraw, e.g. 2 is
            // skipped, 3 is shown, 5 skipped, 6 shown, which limits notification updates.
            if ( values[0] - oldvalue >= 3 ) {
                oldvalue = values[0];
                notifV.setProgress( 100, values[0], false );
                notifV.setContentText( getString( R.string.downloading ) + " " + Integer.toString( values[0] ) + "%" );
                showNotification( notifId, notifV, false );
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute( result );
            stayNotif = false;
            checkCount();
            // On success the file goes to Utils.galleryAddPic and the notification opens it with
            // type "video/mp4".
            if ( !error ) {
                Utils.galleryAddPic(getApplicationContext(),filepath);
                Intent intent = Utils.getShowIntent(getApplicationContext(), filepath, "video/mp4");
                notifV.setTicker( getString( R.string.video_downloaded ) );
                showToast( getString( R.string.video_downloaded ) );
                notifV.setContentText( getString( R.string.download_success ) );
                notifV.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0, intent, 0 ) );
                notifV.setProgress( 0, 0, false );
                mTracker.send( new HitBuilders.EventBuilder().setCategory( "Download" ).setAction( "Video" ).build() );
            } else {
                notifV.setProgress( 0, 0, false );
                notifV.setContentText( getString( R.string.video_error ) );
                notifV.setTicker( getString( R.string.video_error ) );
            }
            showNotification( notifId, notifV, true );
        }
    }

    /**
     * Instant flow: reads OpenGraph meta tags from the post page and saves the picture or video
     * straight to the folder under one notification that moves from progress to result.
     */
    private class downloadInstant extends AsyncTask< String, Integer, Void > {
        NotificationCompat.Builder notif;
        Bitmap img;
        Document doc;
        String mFileName = "";
        int oldvalue = 0, notifId;
        boolean error;

        /**
         * Returns the content attribute of the first element whose property equals attr; a missing
         * tag makes first() null and throws, which doInBackground catches.
         */
        private String getMetaContent(String attr) throws Exception {
            return doc.getElementsByAttributeValue( "property", attr ).first().attr( "content" );
        }

        String title = "NOTHING";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Takes the current counter as this task's id and advances it, so other notifications
            // do not reuse it.
            notifId = notifCount;
            notif = instantiateNotif( getString( R.string.downloading ), false );
            showToast( getString( R.string.downloading ) );
            notif.setProgress( 0, 0, false );
            showNotification( notif, false );
            notifCount++;
            stayNotif = true;
        }

        @Override
        protected Void doInBackground(String... param) {
            try {
                doc = Jsoup.connect( param[0] ).userAgent("Mozilla").get();
                // Username is the text after the first "@" in og:description up to the next space,
                // prefixed with "@", e.g. "x @abc y" gives "@abc".
                title = "@" + getMetaContent( "og:description" ).split( "@" )[1].split( " " )[0];
                type = getMetaContent( "og:type" );
                // File name is the URL path with slashes removed, e.g. "/p/ABC123/" gives
                // "pABC123", later cut to 11 characters.
                mFileName = Uri.parse( param[0] ).getPath().replace("/","");
                // Any og:type other than "video" is treated as a picture.
                if ( !type.equals( "video" ) ) type = "picture";
                else {
                    videoLink = getMetaContent( "og:video" );
                }
                img = Utils.getBitmapFromURL( getMetaContent( "og:image" ) );
                if ( type.equals( "picture" ) ) {
                    File dir = new File( Utils.folder_path );
                    if ( !dir.exists() ) {
                        dir.mkdirs();
                    }
                    // No collision counter here, so a picture of the same name is overwritten.
                    File file = new File( dir, mFileName.substring(0,Math.min(11, mFileName.length())) + ".jpg" );
                    filepath = file.getAbsolutePath();
                    try {
                        FileOutputStream fOut = new FileOutputStream( file );
                        img.compress( Bitmap.CompressFormat.JPEG, 100, fOut );
                        fOut.flush();
                        fOut.close();
                        Utils.galleryAddPic(getApplicationContext(),filepath);
                    } catch ( Exception e ) {
                        e.printStackTrace();
                        error = true;
                    }
                } else if ( type.equals( "video" ) ) {
                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL( videoLink );
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) error = true;
                        int fileLength = connection.getContentLength();
                        File dir = new File( Utils.folder_path );
                        if ( !dir.exists() ) {
                            dir.mkdirs();
                        }
                        input = connection.getInputStream();
                        filepath = new File( dir, mFileName.substring(0,Math.min(11, mFileName.length())) + ".mp4" ).getAbsolutePath();
                        output = new FileOutputStream(filepath);
                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;
                        while ( (count = input.read( data )) != -1 ) {
                            if ( isCancelled() ) {
                                input.close();
                                return null;
                            }
                            total += count;
                            if ( fileLength > 0 ) publishProgress( (int) (total * 100 / fileLength) );
                            output.write( data, 0, count );
                        }
                    } catch ( Exception e ) {
                        error = true;
                    } finally {
                        try {
                            if ( output != null ) output.close();
                            if ( input != null ) input.close();
                        } catch ( IOException ignored ) {}
                        if ( connection != null ) connection.disconnect();
                    }

                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate( values );
            if ( values[0] - oldvalue >= 3 ) {
                oldvalue = values[0];
                notif.setProgress( 100, values[0], false );
                notif.setContentText( getString( R.string.downloading ) + " " + Integer.toString( values[0] ) + "%" );
                showNotification( notifId, notif, false );
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute( result );
            checkCount();
            // Re-attaches the clipboard listener that removed itself after the instant link, so
            // the next copy is caught.
            if ( listenerSet ) setListener( true );
            // A fresh builder without a progress bar, posted under notifId so it replaces the
            // progress notification.
            notif = instantiateNotif( getString( R.string.wait ), false );
            // Success needs both a parsed username and a downloaded image, even for a video.
            if ( title != "NOTHING" && img != null ) {
                notif.setLargeIcon( Bitmap.createScaledBitmap( img, 120, 120, false ) );
                if ( type.equals( "picture" ) && error ) {
                    stayNotif = false;
                    notif.setTicker( getString( R.string.downloadError ) );
                    notif.setContentText( getString( R.string.downloadError ) );
                } else if ( type.equals( "picture" ) ) {
                    stayNotif = false;
                    Intent intent = Utils.getShowIntent(getApplicationContext(), filepath, "image/*");
                    notif.setTicker( getString( R.string.picture_downloaded ) );
                    showToast( getString( R.string.picture_downloaded ) );
                    notif.setContentText( getString( R.string.download_success ) );
                    notif.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0, intent, 0 ) );
                    notif.setProgress( 0, 0, false );
                    mTracker.send( new HitBuilders.EventBuilder().setCategory( "Download" ).setAction( "Photo (Instant)" ).build() );
                } else {
                    // stayNotif is cleared in every branch so the foreground check can wind down
                    // after this result.
                    stayNotif = false;
                    if ( !error ) {
                        Utils.galleryAddPic(getApplicationContext(),filepath);
                        Intent intent = Utils.getShowIntent(getApplicationContext(), filepath, "video/mp4");
                        notif.setTicker( getString( R.string.video_downloaded ) );
                        showToast( getString( R.string.video_downloaded ) );
                        notif.setContentText( getString( R.string.download_success ) );
                        notif.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0, intent, 0 ) );
                        notif.setProgress( 0, 0, false );
                        mTracker.send( new HitBuilders.EventBuilder().setCategory( "Download" ).setAction( "Video (Instant)" ).build() );
                    } else {
                        notif.setProgress( 0, 0, false );
                        notif.setTicker( getString( R.string.video_error ) );
                        showToast( getString( R.string.video_error ) );
                    }
                }
            } else {
                stayNotif = false;
                notif.setTicker( getString( R.string.downloadError ) );
                notif.setContentText( getString( R.string.downloadError ) );
            }
            // Posts the result under the id taken in onPreExecute, replacing the progress
            // notification.
            showNotification( notifId, notif, true );
        }
    }

}
