/*
 * Robolectric tests of HelpActivity's two stages. The terms page has its link and agree button,
 * which stores hasAgreed_1. The help pager has four pages, a dot indicator, an autoplaying first
 * video and a finish button. The back-twice helper is shared with MainScreenTest. One test checks
 * that quitting from help makes Main finish when it resumes.
 */
package com.bravedex.prosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Presses back twice, the second time while the toast shows. On the device a text toast has a
     * view, which shows in a window of its own; Robolectric's toasts have none, so the test gives
     * it one and puts that in a window, as the device would.
     */
    static void pressBackTwice(Activity activity, Toast toast) {
        toast.setView(new TextView(activity));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press only shows the quit toast and leaves the activity running.
        assertEquals(activity.getString(R.string.quit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press quits only while the toast's view is attached to a window, which
        // addView provides here.
        activity.getWindowManager().addView(toast.getView(), new WindowManager.LayoutParams());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    private void assertPagerShown(HelpActivity help) {
        for (int raw : new int[]{R.raw.vid_p1, R.raw.vid_p2, R.raw.vid_p3}) {
            // Each raw video gets a 1000 ms duration so the shadow media player can prepare and
            // play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(help, Uri.parse("android.resource://"
                    + help.getPackageName() + "/" + raw)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Advances the main looper past the delayed work that shows the pager before counts are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // Four pages, and one dot per page in the indicator.
        assertEquals(4, help.pager.getAdapter().getCount());
        assertEquals(4, help.indicator.getChildCount());
        // A further 100 ms lets the first page's video start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((VideoView) help.pager.getChildAt(0).findViewById(R.id.mediaPl)).isPlaying());
        // Jumps straight to the last page, which holds the finish button.
        help.pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        help.findViewById(R.id.helpFinishBtn).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void newUserAgreesThenSeesPager() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Spanned terms = (Spanned) help.termsText.getText();
        URLSpan[] links = terms.getSpans(0, terms.length(), URLSpan.class);
        assertEquals(help.getString(R.string.tosLink), links[0].getURL());
        assertTrue(terms.toString().contains(help.getString(R.string.tosBtn)));
        help.letsGoBtn.performClick();
        // Agreeing stores hasAgreed_1, which lets later starts skip the terms.
        assertTrue(Utils.getPrefs(help).getBoolean("hasAgreed_1", false));
        assertPagerShown(help);
    }

    @Test
    public void returningUserSeesPager() {
        Utils.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("hasAgreed_1", true).commit();
        assertPagerShown(Robolectric.buildActivity(HelpActivity.class).setup().get());
        // Turning the screen while the pager shows rebuilds its pages.
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        // The pager must be showing before the recreate, so the rebuild starts from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The recreated activity must rebuild the pages, the indicator and playback.
        assertPagerShown(help.recreate().get());
    }

    @Test
    public void backOnTermsQuitsAfterSecondPress() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        pressBackTwice(help, help.t);
        // Main, resumed after help quit, must finish too.
        main.pause().resume();
        assertTrue(main.get().isFinishing());
    }
}
