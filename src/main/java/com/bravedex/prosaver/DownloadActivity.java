/*
 * Shows one media item described by a JSON string passed in the launching intent under "jsondd".
 * It inflates the download_new layout and loads the main image and the owner's profile picture on
 * a background task. When the task finishes it fills the two image views and the username text. If
 * the intent, its extras or that key is missing, the activity finishes straight away. On Lollipop
 * and later it also tints the status bar.
 */
package com.bravedex.prosaver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends Activity {
    ImageView profilePic;
    ImageView display;
    TextView username;
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    Intent i = getIntent();
        if(i == null)
        {
            finish();
        }
        else {
            final Bundle extras = i.getExtras();
            if(extras == null)
                finish();
            else {
                if(extras.containsKey("jsondd")) {
                    setContentView(R.layout.download_new);
                    // setStatusBarColor exists only from Lollipop, hence this check and the NewApi
                    // suppression. The flag for drawing system bar backgrounds must be set for the
                    // colour to show.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// finally change the color
                        window.setStatusBarColor(getResources().getColor(R.color.instagram_status));
                    }
                    display = (ImageView) findViewById(R.id.displayImg);
                    profilePic = (ImageView) findViewById(R.id.profilePic);
                    username = (TextView) findViewById(R.id.usrname);
                    // The three fields below are written in doInBackground off the main thread and
                    // read in onPostExecute on the main thread once the work is done.
                    new AsyncTask<Void, Void, Void>() {
                        Drawable img;
                        Drawable profile_p;
                        String usernameTxt;
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Reads display_url, then owner.profile_pic_url and
                                // owner.username. A JSONException is only printed, so any field
                                // not reached stays null and is handed to the views as it is.
                                JSONObject media = new JSONObject(extras.getString("jsondd"));
                                JSONObject owner = media.getJSONObject("owner");
                                img = new BitmapDrawable(Utils.getBitmapFromURL(media.getString("display_url")));
                                profile_p = new BitmapDrawable(Utils.getBitmapFromURL(owner.getString("profile_pic_url")));
                                usernameTxt = owner.getString("username");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        // Runs on the main thread, which is the only place these views may be
                        // touched.
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            display.setImageDrawable(img);
                            profilePic.setImageDrawable(profile_p);
                            username.setText(usernameTxt);
                        }
                    }.execute();

                }else {
                    finish();
                }
            }
        }
    }
}
