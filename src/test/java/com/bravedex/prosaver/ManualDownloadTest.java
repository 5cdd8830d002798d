/*
 * Robolectric tests of Main's manual download. A copied link is pasted by pulling the refresh
 * frame, which places a DownloadPopUp beside it. Its download button removes the popup and sets
 * Main.isDownloadActive, and the download ends with a toast and the flag cleared. refresh, pull
 * and download wrap these steps for the picture, video, error and cancel tests.
 */
package com.bravedex.prosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualDownloadTest {
    Main main;

    @Before
    public void startMain() throws Exception {
        PostStandIn.start();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Pulls once the frame is back at rest, as the user would. */
    private void refresh(String clip) throws Exception {
        if (clip != null) PostStandIn.copy(clip);
        // The previous refresh must end first. autoRefresh is then retried until the frame reports
        // refreshing, since a single call may not take.
        PostStandIn.waitFor(() -> !main.swipeLay.isRefreshing());
        PostStandIn.waitFor(() -> {
            main.swipeLay.autoRefresh();
            return main.swipeLay.isRefreshing();
        });
    }

    private DownloadPopUp pull(String clip) throws Exception {
        refresh(clip);
        final ViewGroup parent = (ViewGroup) main.swipeLay.getParent();
        // The popup is added as the second child of the frame's parent.
        PostStandIn.waitFor(() -> parent.getChildAt(1) instanceof DownloadPopUp);
        return (DownloadPopUp) parent.getChildAt(1);
    }

    private void download(DownloadPopUp popup, final int toast) throws Exception {
        // Cleared so the awaited toast is this download's own.
        ShadowToast.reset();
        popup.downloadBtn.performClick();
        PostStandIn.waitFor(() -> popup.getParent() == null);
        // The flag is already set when the popup leaves, before the file is written.
        assertTrue(main.isDownloadActive);
        PostStandIn.waitFor(() -> main.getString(toast).equals(ShadowToast.getTextOfLatestToast()) && !main.isDownloadActive);
    }

    @Test
    public void picture() throws Exception {
        DownloadPopUp popup = pull(PostStandIn.PICTURE);
        assertEquals("@sunny.days", ((TextView) popup.findViewById(R.id.usernameTxt)).getText().toString());
        assertEquals("Sunny Days's Instagram photo", ((TextView) popup.findViewById(R.id.descText)).getText().toString());
        download(popup, R.string.picture_downloaded);
        assertTrue(new File(Utils.folder_path, "Bq3PicturePost.jpg").isFile());
        // A second download of the same post takes the (1) suffix instead of overwriting.
        download(pull(PostStandIn.PICTURE), R.string.picture_downloaded);
        assertTrue(new File(Utils.folder_path, "Bq3PicturePost(1).jpg").isFile());
    }

    @Test
    public void video() throws Exception {
        // A chosen folder under external storage must be used exactly as given.
        Utils.folder_path = new File(Environment.getExternalStorageDirectory(), "Chosen").getPath();
        DownloadPopUp popup = pull(PostStandIn.VIDEO);
        assertEquals("Wave Rider's Instagram video", ((TextView) popup.findViewById(R.id.descText)).getText().toString());
        download(popup, R.string.video_downloaded);
        File video = new File(Utils.folder_path, "Bq3VideoPost01.mp4");
        assertEquals(new File("src/test/resources/posts/Bq3VideoPost01/video.mp4").length(), video.length());
        // The percent label ends at 100%.
        assertEquals("100%", main.logoPercent.getText().toString());
    }

    @Test
    public void errors() throws Exception {
        // Pulling with nothing copied toasts linkErrorEmpty; text that isn't a link toasts
        // linkError.
        refresh(null);
        assertEquals(main.getString(R.string.linkErrorEmpty), ShadowToast.getTextOfLatestToast());
        refresh("just some text");
        assertEquals(main.getString(R.string.linkError), ShadowToast.getTextOfLatestToast());
        // Remembers the latest dialog so the wait below can detect a new one.
        final AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        refresh(PostStandIn.MISSING);
        PostStandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != playServices);
        assertEquals(main.getString(R.string.downloadError),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed fetch must not leave a download marked active.
        assertFalse(main.isDownloadActive);
        File blocked = new File(main.getFilesDir(), "blocked");
        blocked.createNewFile();
        // A regular file as the parent makes the save folder impossible to create.
        Utils.folder_path = new File(blocked, "InstaSaver").getPath();
        DownloadPopUp popup = pull(PostStandIn.PICTURE);
        ShadowToast.reset();
        popup.downloadBtn.performClick();
        PostStandIn.waitFor(() -> popup.getParent() == null);
        PostStandIn.waitFor(() -> !main.isDownloadActive);
        // With the folder unwritable, the download ends without any toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelLetsPullAgain() throws Exception {
        DownloadPopUp popup = pull(PostStandIn.PICTURE);
        popup.cancelBtn.performClick();
        PostStandIn.waitFor(() -> popup.getParent() == null);
        // Cancel re-enables the frame and clears the flag, so another pull works.
        assertTrue(main.swipeLay.isEnabled());
        assertFalse(main.isDownloadActive);
        pull(PostStandIn.PICTURE);
    }
}
