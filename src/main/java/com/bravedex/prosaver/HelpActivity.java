/*
 * Onboarding screen that first asks the user to accept the terms, then plays a logo animation and
 * reveals a four-page help pager. The hasAgreed_1 preference decides how it starts. If it is set,
 * the terms views are hidden and the logo animates at once. Otherwise the terms stay up,
 * MainService is stopped, and back must be pressed twice while the quit toast is showing to leave.
 * The button records agreement and starts the same logo animation, and when it ends the pager gets
 * its adapter and fades in.
 */
package com.bravedex.prosaver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HelpActivity extends AppCompatActivity {
    boolean isKitkat;
    ViewPager pager;
    boolean isTos;
    TextView welcomeText;
    Button letsGoBtn;
    ImageView logoHelp;
    TextView termsText;
    SharedPreferences prefs;
    View pagerLayout;
    Toast t;
    View mainLayout;
    CustomCircleIndicator indicator;
    Tracker mTracker;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // A single Toast instance is kept so that onKeyDown can check whether it is still showing
        // and treat a second back press as quit.
        t = Toast.makeText(getApplicationContext(), R.string.quit_toast, Toast.LENGTH_SHORT);
            prefs = Utils.getPrefs(getApplicationContext());
            mTracker = ((InstaSaver)getApplication()).getDefaultTracker();
            mTracker.setScreenName("Help");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            // fillAfter keeps the faded views at zero alpha after the 350 ms fade, and keeps the
            // pager fully visible after it fades in.
            final AlphaAnimation hideAnim = new AlphaAnimation(1.0f, 0.0f);
            hideAnim.setDuration(350);
            hideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            hideAnim.setFillAfter(true);
            final AlphaAnimation showAnim = new AlphaAnimation(0.0f, 1.0f);
            showAnim.setDuration(350);
            showAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            showAnim.setFillAfter(true);
            // The set starts 350 ms late so it follows the fade-out of the terms views. Inside it,
            // the logo shrinks to 60% around its centre over 400 ms and then rises for 400 ms. The
            // start offset is added to the children's own offsets, so the logo settles about 350 +
            // 400 + 400 = 1150 ms after it starts.
            AnimationSet logoAnim = new AnimationSet(true);
            logoAnim.setStartOffset(350);
            logoAnim.setFillAfter(true);
            ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleAnim.setDuration(400);
            // Example: at density 3.0, 143 dp is 429 px, so the logo rises by 429 px.
            float dp143 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    143.0f,
                    getResources().getDisplayMetrics());
            // ABSOLUTE means the values are in pixels, not fractions of the view's size.
            TranslateAnimation translateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -dp143);
            translateAnim.setInterpolator(new DecelerateInterpolator());
            translateAnim.setStartOffset(400);
            translateAnim.setDuration(400);
            logoAnim.addAnimation(scaleAnim);
            logoAnim.addAnimation(translateAnim);

            mainLayout = findViewById(R.id.mainLayout);
            pagerLayout = findViewById(R.id.pagerLayout);
            welcomeText = (TextView) findViewById(R.id.welcomeText);

            letsGoBtn = (Button) findViewById(R.id.letsGoBtn);
            termsText = (TextView) findViewById(R.id.termsText);
            logoHelp = (ImageView) findViewById(R.id.logoHelp);
            pager = (ViewPager) findViewById(R.id.pager);


            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            // tosText takes two format arguments: the button label, and a bold link built from
            // tosLink and tosTerms. Html.fromHtml turns the result into styled text, and
            // LinkMovementMethod makes the link tappable.
            termsText.setText(Html.fromHtml(
                            getString(
                                    R.string.tosText,
                                    getString(R.string.tosBtn),
                                    "<b><a href=\""+getString(R.string.tosLink)+"\">"+getString(R.string.tosTerms)+"</a></b>")
                    )
            );
            final SliderAdapter pagerAdapter = new SliderAdapter(getSupportFragmentManager());
        float dp19 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                19.0f,
                getResources().getDisplayMetrics());
            indicator = (CustomCircleIndicator) findViewById(R.id.indicator1);
            indicator.setExtraSpacing(dp19);
            // The adapter is attached only when the logo animation ends, so the pages and their
            // videos are created only then.
            logoAnim.setAnimationListener(new AnimListener() {

                @Override
                void after(Animation animation) {
                    pagerLayout.startAnimation(showAnim);
                    pager.setAdapter(pagerAdapter);
                    indicator.setViewPager(pager);

                }
            });

            if (prefs.getBoolean("hasAgreed_1", false)) {
                isTos = false;
                // INVISIBLE, unlike GONE, keeps the space these views take in the layout.
                termsText.setVisibility(View.INVISIBLE);
                welcomeText.setVisibility(View.INVISIBLE);
                letsGoBtn.setVisibility(View.INVISIBLE);
                logoHelp.startAnimation(logoAnim);
            } else {
                isTos = true;
                stopService(new Intent(getApplicationContext(), MainService.class));
            }

            letsGoBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    termsText.startAnimation(hideAnim);
                    welcomeText.startAnimation(hideAnim);
                    letsGoBtn.startAnimation(hideAnim);
                    logoHelp.startAnimation(logoAnim);
                    // apply saves in the background, and on the next launch the activity takes the
                    // branch for users who have already agreed.
                    prefs.edit().putBoolean("hasAgreed_1", true).apply();
                }
            });

    }

    /**
     * While isTos is true, the first back press only shows the quit toast. A press while the toast
     * is still visible sets Main.shouldFinish, finishes the activity and hides the toast. This
     * branch returns false. isTos is set only in onCreate, so the rule holds for the rest of this
     * activity's life even after the user agrees.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isTos) {
            if(t.getView().isShown()) {
                Main.shouldFinish = true;
                finish();
                t.cancel();

            } else {
                t.show();
            }

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;

    }

    public class SliderAdapter extends FragmentPagerAdapter {
        public SliderAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 3 map to page1 to page4. Any other value falls back to page1, although
         * getCount allows only positions 0 to 3.
         */
        public Fragment getItem(int pos) {
            Fragment f;
            switch (pos) {
                case 0:
                    f = new PlaceholderFragment(R.layout.page1);
                    break;
                case 1:
                    f = new PlaceholderFragment(R.layout.page2);
                    break;
                case 2:
                    f = new PlaceholderFragment(R.layout.page3);
                    break;
                case 3:
                    f = new PlaceholderFragment(R.layout.page4);
                    break;
                default:
                    f = new PlaceholderFragment(R.layout.page1);
                    break;
            }
            return f;
        }

        public int getCount() {
            return 4;
        }
    }
    /**
     * The layout id is stored both in the field and in the arguments bundle. onCreateView reads it
     * from the arguments, which the framework keeps when it recreates the fragment.
     */
    @SuppressLint("ValidFragment")
public static class PlaceholderFragment extends Fragment {
        private int layout = 0;
        public PlaceholderFragment(int layout) {
            this.layout = layout;
            Bundle args = new Bundle();
            args.putInt("layout", layout);
            setArguments(args);
        }

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them. The
         * layout then comes back from the arguments.
         */
        public PlaceholderFragment() {
        }
        Button btn;
        VideoView mediaPl;
        ImageView imagePl;
        @SuppressLint("NewApi")
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            layout = getArguments().getInt("layout");
            View rootView = inflater.inflate(layout, container, false);
            // page4 has no video, and its button finishes the hosting activity.
            if (layout == R.layout.page4) {
                Button finishBut = (Button)rootView.findViewById(R.id.helpFinishBtn);
                finishBut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }else{
                // page1 to page3 each map to their own raw video, and page1's video is also the
                // starting value.
                int vid_res = R.raw.vid_p1;
                switch (layout) {
                    case R.layout.page1:
                        vid_res = R.raw.vid_p1;
                        break;
                    case R.layout.page2:
                        vid_res = R.raw.vid_p2;
                        break;
                    case R.layout.page3:
                        vid_res = R.raw.vid_p3;
                        break;
                }
               mediaPl = (VideoView) rootView.findViewById(R.id.mediaPl);
            // The android.resource URI refers to the raw resource by its numeric id inside this
            // package.
            String path = "android.resource://" + getContext().getPackageName() + "/" + vid_res;

                mediaPl.setVideoURI(Uri.parse(path));
                // Looping is set in the prepared callback, because that is when the MediaPlayer is
                // handed over.
                mediaPl.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(true);
                    }
                });

            }
            return rootView;
        }

        /**
         * Playback starts again whenever the fragment resumes. mediaPl stays null on page4, which
         * has no video.
         */
        @Override
        public void onResume() {
            super.onResume();
            if(mediaPl != null)mediaPl.start();

        }
    }
}
