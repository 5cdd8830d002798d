/*
 * Runs the app's main screen. It chooses a light or dark layout from a stored flag and wires
 * buttons for the theme, opening Instagram, settings and help. A switch starts or stops
 * MainService, and the screen also sets up banner and interstitial ads and analytics. A manual
 * save goes in this order: pulling down the swipe layout reads the clipboard, and an accepted
 * Instagram link sets isDownloadActive and runs getThumb. getThumb scrapes the post page's
 * embedded JSON for the owner, shortcode, image and any video URL, then inserts a DownloadPopUp.
 * The public startDownload plays a chain of logo animations and saves the picture or streams the
 * video into Utils.folder_path in a background task before clearing isDownloadActive.
 */
package com.bravedex.prosaver;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.quicksettings.TileService;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.kobakei.ratethisapp.RateThisApp;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.presage.Presage;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Main extends Activity {
    /**
     * Request code handed to the Play services error dialog that checkPlayServices shows when the
     * problem can be resolved.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set true when an accepted link is pasted. It is cleared when the page fetch fails, or when
     * the arrow exit animation is started at the end of startDownload. While it is true, the theme
     * button refuses to recreate the activity, because recreating would throw away the views that
     * the running tasks and animations update.
     */
    public boolean isDownloadActive;

    /**
     * Static, so it is shared by every instance of this activity; onResume finishes the activity
     * when it is set and then resets it to false.
     */
    public static boolean shouldFinish = false;
    SharedPreferences prefs;
    /**
     * One Toast reused by onKeyDown, so whether it is still on screen tells a second back press
     * from the first.
     */
    Toast toast;
    TextView txtInsta, txtOr;

    boolean adShown = false;
    View instaLayout, linkLayout, persAd;
    Button link;
    ImageButton darkModeBut, instaBut, settingsBut, helpBut;
    SwitchCompat mainSwitch;
    CheckBox switchInstant;
    Dialog dialog;
    ProgressBar progress;
    PtrClassicFrameLayout swipeLay;

    /**
     * Logo parts that startDownload animates to show download progress and the result.
     */
    ImageView logoArrow, logoBg, logoCheck, logoCircle, logoOval;
    TextView logoPercent;
    AlertDialog notSupportedDialog = null;

    Tracker mTracker;



    /**
     * Sets up every view, listener, ad and background piece in the order below. The theme has to
     * be chosen before anything is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = Utils.getPrefs(getApplicationContext());
        mTracker = ((InstaSaver) getApplication()).getDefaultTracker();

        // setTheme must run before super.onCreate and setContentView so the dark style applies to
        // the inflated views; each theme also has its own layout file.
        if (prefs.getBoolean("dark_theme", false) == true) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Theme").setAction("Dark").build());
            setTheme(R.style.AppThemeDark);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_d);
        } else {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Theme").setAction("Light").build());
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main);
        }

        // Until hasAgreed_1 is stored, HelpActivity is opened on top at every launch, while this
        // activity keeps setting itself up underneath.
        if (!prefs.getBoolean("hasAgreed_1", false)) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(i);

        }

        logoArrow = (ImageView) findViewById(R.id.logo_arrow);
        logoBg = (ImageView) findViewById(R.id.logo_bg);
        logoCheck = (ImageView) findViewById(R.id.logo_check);
        logoCircle = (ImageView) findViewById(R.id.logo_circle);
        logoOval = (ImageView) findViewById(R.id.logo_oval);
        logoPercent = (TextView) findViewById(R.id.logo_percent);

        // The ads SDK is initialised with the app id from Utils before the banner below requests
        // an ad.
        MobileAds.initialize(this, Utils.app_id);
        mTracker.setScreenName("Main");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Presage is started before the interstitial object is created and loaded.
        Presage.getInstance().start("YOUR_PRESAGE_API_KEY", this);

        switchInstant = (CheckBox) findViewById(R.id.switchInstant);

        toast = Toast.makeText(getApplicationContext(), R.string.quit_toast, Toast.LENGTH_SHORT);

        final PresageInterstitial interstitial = new PresageInterstitial(this);

        interstitial.setInterstitialCallback(new PresageInterstitialCallback() {
            @Override
            public void onAdNotLoaded() {
                Log.i("Ogury", "on ad not loaded");
            }

            @Override
            public void onAdLoaded() {
                // The interstitial is shown as soon as it reports loaded, so loading it means
                // showing it.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }

            @Override
            public void onAdNotAvailable() {
                Log.i("Ogury", "on ad not available");
            }

            @Override
            public void onAdAvailable() {
                Log.i("Ogury", "on ad available");
            }

            @Override
            public void onAdError(int errorCode) {
                Log.i("Ogury", "on ad error " + errorCode);
            }

            @Override
            public void onAdClosed() {
                Log.i("Ogury", "on ad closed");
            }

            @Override
            public void onAdDisplayed() {
                Log.i("Ogury", "on ad displayed");
            }
        });

        // Math.random returns a value in [0, 1), so roughly half of launches load and show the
        // interstitial: a draw of 0.3 loads it and 0.7 skips it.
        if (Math.random() < 0.5){
            interstitial.load();
        }



        final AdView mAdView = (AdView) findViewById(R.id.adView);
        // The banner becomes visible only when onAdLoaded fires, so a failed request leaves it in
        // whatever visibility the layout gives it.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("7D370E3ED0AA10E8DC35196FEB2E84F6").build();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        mAdView.loadAd(adRequest);

        // On API 23 and up, storage write permission is requested at run time; onCreate does not
        // wait for the answer, and later saves to external storage depend on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        darkModeBut = (ImageButton) findViewById(R.id.nightModeBut);
        darkModeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping dark_theme and calling recreate() runs onCreate again, which reads the
                // new value to pick the style and layout. commit() stores the flag before
                // recreate() runs.
                if (!isDownloadActive) {
                    if (prefs.getBoolean("dark_theme", false) == false) {
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Set Dark Theme").build());
                        prefs.edit().putBoolean("dark_theme", true).commit();

                    } else {
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Set Light Theme").build());
                        prefs.edit().putBoolean("dark_theme", false).commit();

                    }
                    recreate();
                }else{
                    Toast.makeText(getApplicationContext(),R.string.change_theme_downloading,Toast.LENGTH_SHORT).show();
                }
            }
        });

        link = (Button) findViewById(R.id.linkB);
        txtOr = (TextView) findViewById(R.id.txtOR);
        txtInsta = (TextView) findViewById(R.id.instaButT);
        instaLayout = findViewById(R.id.openInsta);
        instaBut = (ImageButton) findViewById(R.id.instaBut);
        settingsBut = (ImageButton) findViewById(R.id.settingsBut);
        progress = (ProgressBar) findViewById(R.id.progress);
        // The accent colour is multiplied into the spinner's indeterminate drawable so it follows
        // the app colour.
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.accentColor), PorterDuff.Mode.MULTIPLY);

        linkLayout = findViewById(R.id.linkLayout);
        swipeLay = (PtrClassicFrameLayout) findViewById(R.id.swipeRefreshLayout);

        // The same RefreshHeader is both the header view and a UI handler, so it is told about
        // each stage of the pull.
        RefreshHeader reHeader = new RefreshHeader(getApplicationContext());
        swipeLay.setHeaderView(reHeader);
        swipeLay.addPtrUIHandler(reHeader);
        swipeLay.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pulling down acts as "paste link". The first clip item's text becomes the link,
                // and error marks an empty or non-text clipboard.
                boolean error = false;
				String clip = "";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.hasPrimaryClip()) {
                        // getText() is null for clips that carry no text, and such clips are
                        // treated the same as an empty clipboard.
                        CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
                        if (clipText != null) {
                            clip = clipText.toString();
                        } else {
                            error = true;
                        }
                    } else {
                        error = true;
                    }

                } else {
                    // Before Honeycomb only the older text-only clipboard service exists.
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.hasText()) {
						clip = clipboard.getText().toString();
                    } else {
                        error = true;
                    }
                }

                if (!error) {

                    if (clip.startsWith("https://instagram.com/") || clip.startsWith("https://www.instagram.com/")) {
                        isDownloadActive = true;
                        // getThumb is an inner class of the inner PasteLinkMode, so it needs an
                        // enclosing instance; a fresh PasteLinkMode per paste holds that link's
                        // results.
                        new PasteLinkMode().new getThumb().execute(clip);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Share link pasted").build());

                    } else {
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Invalid URL").build());
                        frame.refreshComplete();
                        Toast.makeText(getApplicationContext(), R.string.linkError, Toast.LENGTH_SHORT).show();
                    }


                } else {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Empty clipboard").build());
                    frame.refreshComplete();
                    Toast.makeText(getApplicationContext(), R.string.linkErrorEmpty, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Utils.folder_path is the static save directory read by the download task. It defaults to
        // Movies/InstaSaver unless folderSave holds another path.
        Utils.folder_path = prefs.getString("folderSave", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/InstaSaver");

        // Makes the InstaSaver folders under Movies and Pictures once. mkdir creates only the last
        // level, and folderCreate is stored whatever mkdir returns.
        if (prefs.getBoolean("folderCreate", false) == false) {
            File moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/InstaSaver");
            File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/InstaSaver");
            if (!moviesDir.exists() || !moviesDir.isDirectory()) {
                moviesDir.mkdir();
            }
            if (!picturesDir.exists() || !picturesDir.isDirectory()) {
                picturesDir.mkdir();
            }
            prefs.edit().putBoolean("folderCreate", true).commit();
        }

        // The promo view starts hidden. Clicking it opens a Play Store listing, hides it again and
        // stores persAd3.
        persAd = findViewById(R.id.persAd);
        persAd.setVisibility(View.GONE);
        persAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Pers AD").setAction("A-BOT").build());
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.bravedex.lyrix"));
                startActivity(i);
                persAd.setVisibility(View.GONE);
                prefs.edit().putBoolean("persAd3", true).commit();
            }
        });

        mainSwitch = (SwitchCompat) findViewById(R.id.switch1);
        helpBut= (ImageButton) findViewById(R.id.helpBut);
        helpBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(getApplicationContext(),HelpActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });


        // The checkbox is restored before its listener is attached at the line below, so restoring
        // does not write the value back.
        switchInstant.setChecked(prefs.getBoolean("switchInstant", false));


        // On first launch only, an exact wake-up alarm is set 24 hours ahead to broadcast to
        // InternalNotificationReceiver. aset_fb keeps it from being rescheduled, and
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent.
        if (!prefs.getBoolean("aset_fb", false)) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, 24);

            Intent alarmIntent = new Intent(getApplicationContext(), InternalNotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

            prefs.edit().putBoolean("aset_fb", true).commit();
        }

        // The switch mirrors MainService.isStarted. It is set before its listener is attached, so
        // this does not fire tracking or start the service.
        if (MainService.isStarted) {
            mainSwitch.setChecked(true);
        } else {
            mainSwitch.setChecked(false);
        }

        // Brings the service in line with the switch. Calling startService on a service that is
        // already running only delivers another start command.
        if (mainSwitch.isChecked() == false) {
            stopService(new Intent(getApplicationContext(), MainService.class));
            switchInstant.setVisibility(View.INVISIBLE);
        } else {
			startService(new Intent(getApplicationContext(), MainService.class));
        }

        switchInstant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("switchInstant", isChecked).commit();
            }
        });

        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Starts or stops MainService, shows the instant checkbox only while the service
                // is on, and stores the state under "switch".
                if (isChecked == true) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Main Switch").setAction("On").build());
                    startService(new Intent(getApplicationContext(), MainService.class));
                    switchInstant.setVisibility(View.VISIBLE);
                } else {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Main Switch").setAction("Off").build());
                    stopService(new Intent(getApplicationContext(), MainService.class));
                    switchInstant.setVisibility(View.INVISIBLE);
                }
                prefs.edit().putBoolean("switch", isChecked).commit();
                // On API 24 and up, the quick settings tile is asked to start listening so it can
                // pick up the new switch state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    TileService.requestListeningState(getApplicationContext(), new ComponentName(getApplicationContext(), QuickSettingsClass.class));

                }
            }
        });

        instaBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Open Instagram").build());
                // getLaunchIntentForPackage returns null when the package is not installed, which
                // leads to the "not found" toast.
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage("com.instagram.android");
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.instaNotFound, Toast.LENGTH_LONG).show();
                }
            }
        });

        settingsBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(i);
            }
        });

        // The registration service is started only when Play services is usable; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntent.class);
            startService(intent);
        }


    }

    /**
     * Honours shouldFinish and resyncs the switch with the service, whose state may have changed
     * while the screen was away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (shouldFinish == true) {
            finish();
            shouldFinish = false;
        }

        // The switch listener is attached by now, so if the state differs, setChecked runs it: the
        // service is started or stopped again, the event is logged and the pref is stored.
        if (MainService.isStarted) {
            mainSwitch.setChecked(true);
        } else {
            mainSwitch.setChecked(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other result returns false after either
     * showing the resolution dialog or, when the error cannot be resolved, finishing the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Double back to exit. The first back press shows the toast, and a second one while the toast
     * is still visible finishes the activity and cancels the toast.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (toast.getView().isShown()) {
                finish();
                toast.cancel();
            } else {
                toast.show();
            }
        }
        return false;
    }

    /**
     * A colour matrix with saturation 0 maps every pixel to its grey value.
     */
    private void toGrayScale(ImageView img) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        img.setColorFilter(filter);
    }

    /**
     * Holds one link's parsed results. getThumb fills these fields on its worker thread and reads
     * them back in onPostExecute.
     */
    private class PasteLinkMode {
		String videoLink;
		Bitmap img;
		String type;
		JSONObject media;
		String mFileName;

        private class getThumb extends AsyncTask<String, Void, Void> {
            /**
             * "NOTHING" acts as the failure marker: it changes only when parsing reaches the
             * owner's full_name, and onPostExecute tests for it.
             */
            String title = "NOTHING";
            Document doc;
            String username;
            Animation animUp, animDown;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            /**
             * Returns the content attribute of the first element whose property attribute equals
             * attr. It throws when there is no such element, because first() then returns null.
             */
            private String getMetaContent(String attr) throws Exception {
                return doc.getElementsByAttributeValue("property", attr).first().attr("content");
            }

            @Override
            protected Void doInBackground(String... params) {
                try {

                    // Fetches the page and cuts out the text between the first "window._sharedData
                    // = " script opening and the next "</script>". If the delimiter is missing,
                    // split returns one element and [1] throws, which lands in the catch.
                    doc = Jsoup.connect(params[0]).get();
                    String text = doc.html();
                    String delimiter = "<script type=\"text/javascript\">window._sharedData = ";
                    String jsonString = text.split(delimiter)[1].split("</script>")[0];


                    JSONObject json = new JSONObject(jsonString);
                    // Any missing key along entry_data, PostPage[0], graphql and shortcode_media
                    // throws a JSONException. The shortcode later becomes the saved file's base
                    // name.
                    media = json.getJSONObject("entry_data").getJSONArray("PostPage").getJSONObject(0).getJSONObject("graphql").getJSONObject("shortcode_media");
                    JSONObject owner = media.getJSONObject("owner");
                    title = owner.getString("full_name");
                    username = owner.getString("username");
                    mFileName = media.getString("shortcode");

                    // The display image is downloaded for both types: it is the preview, and for
                    // pictures it is also the bitmap that startDownload saves. Videos additionally
                    // need video_url.
                    img = Utils.getBitmapFromURL(media.getString("display_url"));
                    boolean isVid = media.getBoolean("is_video");
                    if (isVid == false){
                        type = "picture";
                    }else{
                        videoLink = media.getString("video_url");
                        type = "video";
                    }

                } catch (Exception e) {
                    // onPostExecute reports the failure through the "NOTHING" title
                    title = "NOTHING";
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The pull header is released in both outcomes, since onRefreshBegin left it
                // spinning for accepted links.
                swipeLay.refreshComplete();
                if (title.equals("NOTHING")) {
                    // A failed fetch clears the flag straight away, because no download will
                    // follow.
                    isDownloadActive = false;
                    new AlertDialog.Builder(Main.this).setMessage(getString(R.string.downloadError)).create().show();
                } else {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Popup shown").build());
                    // The popup is inserted into swipeLay's parent at swipeLay's own index,
                    // placing it just before swipeLay in the parent's child order.
                    DownloadPopUp popup = new DownloadPopUp(Main.this, username, title, mFileName, img, videoLink, type, swipeLay);
                    ViewGroup parent = (ViewGroup) swipeLay.getParent();
                    int index = parent.indexOfChild(swipeLay);
                    parent.addView(popup, index);
                }
            }
        }
    }

    /**
     * RateThisApp records the launch and may show its rate dialog on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);

    }

    /**
     * Public so other classes can log a cancelled manual download.
     */
    public void sendCancelTracker() {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Cancel").build());
    }

    /**
     * Plays the logo animation and saves the media. The chain runs in this order: arrow enter,
     * then the circle pulse and percent fade-in, then the save task. On success it continues with
     * percent fade-out, circle and check, then arrow exit. On error it goes from the percent
     * fade-out straight to arrow exit. isDownloadActive is cleared when the arrow exit starts.
     */
    public void startDownload(final Bitmap img, final String type, final String videoLink, final String filename) {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Start Download").build());

        logoPercent.setText("0%");

        AnimationSet arrowEnterAnimation = new AnimationSet(true);
        arrowEnterAnimation.setFillAfter(true);
        // The arrow set starts 500 ms late: it spins one full turn in 960 ms, then shrinks to zero
        // over 367 ms. It ends about 500 + 960 + 367 = 1827 ms after the call, and fillAfter keeps
        // the arrow hidden.
        arrowEnterAnimation.setStartOffset(500);

        RotateAnimation arrowRotateAnim = new RotateAnimation(0.0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arrowRotateAnim.setDuration(960);
        arrowRotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        ScaleAnimation arrowScaleAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        arrowScaleAnim.setDuration(367);
        arrowScaleAnim.setStartOffset(960);
        arrowScaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        arrowEnterAnimation.addAnimation(arrowRotateAnim);
        arrowEnterAnimation.addAnimation(arrowScaleAnim);


        AnimationSet circleEnterAnimation = new AnimationSet(true);
        circleEnterAnimation.setFillAfter(true);

        // The circle grows to 1.2x over 300 ms, then shrinks back to 1x between 300 and 600 ms.
        final ScaleAnimation circleOutAnim = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        circleOutAnim.setDuration(300);
        circleOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        ScaleAnimation circleInAnim = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        circleInAnim.setDuration(300);
        circleInAnim.setStartOffset(300);
        circleInAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        circleEnterAnimation.addAnimation(circleOutAnim);
        circleEnterAnimation.addAnimation(circleInAnim);


        AlphaAnimation percentEnterAnimation = new AlphaAnimation(0.0f, 1.0f);
        percentEnterAnimation.setDuration(600);
        percentEnterAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        percentEnterAnimation.setFillAfter(true);

        AlphaAnimation percentExitAnimation = new AlphaAnimation(1.0f, 0.0f);
        percentExitAnimation.setDuration(600);
        percentExitAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        percentExitAnimation.setFillAfter(true);

        // A separate fade object with the same settings as percentExitAnimation, so the error path
        // can carry its own listener.
        AlphaAnimation normalPercentExitAnim = new AlphaAnimation(1.0f, 0.0f);
        normalPercentExitAnim.setDuration(600);
        normalPercentExitAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        normalPercentExitAnim.setFillAfter(true);

        // The oval pulses between full and half size every 600 ms, reversing, with no end until
        // onPostExecute clears it.
        final ScaleAnimation ovalAnim = new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        ovalAnim.setInterpolator(new LinearInterpolator());
        ovalAnim.setDuration(600);
        ovalAnim.setFillAfter(true);
        ovalAnim.setRepeatCount(Animation.INFINITE);
        ovalAnim.setRepeatMode(Animation.REVERSE);

        AnimationSet checkAnim = new AnimationSet(true);
        checkAnim.setFillAfter(true);

        // No duration is set, so the check appears at once; it stays until the 1200 ms offset,
        // then fades over 400 ms.
        AlphaAnimation checkEnterAnimation = new AlphaAnimation(0.0f, 1.0f);
        checkEnterAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        AlphaAnimation checkExitAnimation = new AlphaAnimation(1.0f, 0.0f);
        checkExitAnimation.setStartOffset(1200);
        checkExitAnimation.setDuration(400);
        checkExitAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        checkAnim.addAnimation(checkEnterAnimation);
        checkAnim.addAnimation(checkExitAnimation);

        AnimationSet arrowExitAnimation = new AnimationSet(true);
        arrowExitAnimation.setFillAfter(true);

        // The reverse of the enter set: the arrow grows back from zero in 367 ms, then unwinds one
        // turn over 960 ms.
        ScaleAnimation arrowScaleAnimR = new ScaleAnimation(0, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        arrowScaleAnimR.setDuration(367);
        arrowScaleAnimR.setInterpolator(new AccelerateDecelerateInterpolator());

        RotateAnimation arrowRotateAnimR = new RotateAnimation(360f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arrowRotateAnimR.setStartOffset(367);
        arrowRotateAnimR.setDuration(960);
        arrowRotateAnimR.setInterpolator(new AccelerateDecelerateInterpolator());

        arrowExitAnimation.addAnimation(arrowScaleAnimR);
        arrowExitAnimation.addAnimation(arrowRotateAnimR);

        // The save task is created only after the percentage has faded in, so progress text is
        // visible before any update arrives.
        percentEnterAnimation.setAnimationListener(new AnimListener() {
            @Override
            void after(Animation animation) {
                logoOval.startAnimation(ovalAnim);
                new AsyncTask<Void,Integer,Void>(){
					String filepath;
					boolean error;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // A picture is written as a quality-100 JPEG without overwriting older
                        // files. If abc.jpg and abc(1).jpg already exist, the loop settles on
                        // abc(2).jpg.
                        if (type.equals("picture")){
                            File dir = new File(Utils.folder_path);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }

                            int count = 0;
                            File file = new File(dir, filename + ".jpg");
                            while(file.exists()){
                                count++;
                                file = new File(dir, filename + "(" + Integer.toString(count) + ")" + ".jpg");
                            }
                            FileOutputStream fOut = null;
                            filepath = file.getAbsolutePath();
                            try {
                                // Pictures have no incremental progress, so 99% is shown just
                                // before the write.
                                publishProgress(99);
                                fOut = new FileOutputStream(file);
                                img.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.flush();
                                fOut.close();
                                Utils.galleryAddPic(getApplicationContext(), filepath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                error = true;
                            }
                        }else if(type.equals("video")){
                            InputStream input = null;
                            OutputStream output = null;
                            HttpURLConnection connection = null;



                            try {
                                URL url = new URL(videoLink);
                                connection = (HttpURLConnection) url.openConnection();
                                connection.connect();

                                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    error = true;
                                }

                                // getContentLength() returns -1 when the length is unknown, and in
                                // that case no percentage is published.
                                int fileLength = connection.getContentLength();

                                File dir = new File(Utils.folder_path);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }

                                input = connection.getInputStream();
                                 // Videos use plain shortcode.mp4 with no numbering, and
                                 // FileOutputStream replaces any existing file of that name.
                                 filepath = new File(dir, filename + ".mp4").getAbsolutePath();
                                output = new FileOutputStream(filepath);

                                byte data[] = new byte[4096];
                                long total = 0;
                                int count;
                                while ((count = input.read(data)) != -1) {
                                    // When the task is cancelled, reading stops and whatever was
                                    // written so far stays in the file.
                                    if (isCancelled()) {
                                        input.close();
                                        break;
                                    }
                                    total += count;
                                    if (fileLength > 0)
                                        publishProgress((int) (total * 100 / fileLength));
                                    output.write(data, 0, count);
                                }
                            } catch (Exception e) {
                                error = true;
                            } finally {
                                // The streams are closed and the connection released on every
                                // path, and errors while closing are ignored.
                                try {
                                    if (output != null)
                                        output.close();
                                    if (input != null)
                                        input.close();
                                } catch (IOException ignored) {
                                }

                                if (connection != null)
                                    connection.disconnect();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
                        logoPercent.setText(Integer.toString(values[0]) + "%");
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // Clearing the view's animation stops the endless oval pulse, and the
                        // swipe layout is enabled again for the next paste.
                        logoOval.setAnimation(null);
                        swipeLay.setEnabled(true);

                        // error selects the plain fade-out whose listener skips the check mark.
                        // Success logs the type and registers the file with the gallery.
                        if (error) {
                            logoPercent.startAnimation(normalPercentExitAnim);
                        } else {
                            logoPercent.startAnimation(percentExitAnimation);
                            if (type.equals("picture")){
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Image downloaded").build());
                            }else{
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Video downloaded").build());
                            }
                            Utils.galleryAddPic(Main.this, filepath);
                        }
                    }

                }.execute();
            }
        });

        // The error path ends here: the arrow returns and the flag clears with no check mark.
        normalPercentExitAnim.setAnimationListener(new AnimListener() {
            @Override
            void after(Animation animation) {
                logoArrow.startAnimation(arrowExitAnimation);
                isDownloadActive = false;
            }
        });

        // On success the circle pulses and the check plays, with a toast that matches the saved
        // type.
        percentExitAnimation.setAnimationListener(new AnimListener() {
            @Override
            void after(Animation animation) {
                logoCircle.startAnimation(circleEnterAnimation);
                logoCheck.startAnimation(checkAnim);
                if (type.equals("picture")){
                    Toast.makeText(getApplicationContext(),R.string.picture_downloaded,Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getApplicationContext(),R.string.video_downloaded,Toast.LENGTH_LONG).show();
                }
            }
        });

        // The last step on the success path: once the check fades out, the arrow returns and the
        // flag is cleared.
        checkAnim.setAnimationListener(new AnimListener() {
            @Override
            void after(Animation animation) {
                logoArrow.startAnimation(arrowExitAnimation);
                isDownloadActive = false;
            }
        });

        // The end of the arrow enter starts the circle pulse and the percent fade-in. The save
        // therefore begins about 1827 + 600 = 2427 ms after startDownload is called.
        arrowEnterAnimation.setAnimationListener(new AnimListener() {
            @Override
            void after(Animation animation) {
                logoCircle.startAnimation(circleEnterAnimation);
                logoPercent.startAnimation(percentEnterAnimation);
            }
        });
        // Starts the whole chain; every later step is triggered from an animation listener above.
        logoArrow.startAnimation(arrowEnterAnimation);

    }
}
