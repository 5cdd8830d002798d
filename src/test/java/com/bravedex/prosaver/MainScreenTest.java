/*
 * Robolectric tests of Main's buttons and dialogs. The theme toggle is refused during a download;
 * otherwise it recreates Main in the dark theme. The settings screen shares the app's preferences
 * and Utils.folder_path. The post-app button opens that app, or toasts when it is absent. The
 * tests also cover the two-press quit and a rate dialog that must show on the tenth start.
 */
package com.bravedex.prosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void themeToggle() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // While a download runs, the toggle only toasts and leaves dark_theme unset.
        main.isDownloadActive = true;
        main.darkModeBut.performClick();
        assertEquals(main.getString(R.string.change_theme_downloading), ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.getPrefs(main).getBoolean("dark_theme", false));
        main.isDownloadActive = false;
        main.darkModeBut.performClick();
        assertTrue(Utils.getPrefs(main).getBoolean("dark_theme", false));
        // Recreation is posted to the main looper; idling runs it, after which the controller
        // holds a new instance.
        shadowOf(Looper.getMainLooper()).idle();
        Main dark = controller.get();
        assertTrue(dark != main);
        // The new instance must use the dark theme and still inflate the main layout.
        assertEquals(R.style.AppThemeDark, (int) shadowOf(dark).callGetThemeResId());
        assertTrue(dark.findViewById(R.id.swipeRefreshLayout) != null);
    }

    @Test
    public void settingsAreSharedWithTheApp() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Drains the intents Main started on launch, so the next one is the settings screen.
        MainTest.started(main);
        main.settingsBut.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        CheckBoxPreference forceNotif = (CheckBoxPreference) settings.findPreference("forceNotif");
        CheckBoxPreference canPush = (CheckBoxPreference) settings.findPreference("canPush");
        // Both checkboxes start checked.
        assertTrue(forceNotif.isChecked() && canPush.isChecked());
        forceNotif.setChecked(false);
        canPush.setChecked(false);
        // Checkbox changes land in the same file that Utils.getPrefs reads.
        assertFalse(Utils.getPrefs(main).getBoolean("forceNotif", true));
        assertFalse(Utils.getPrefs(main).getBoolean("canPush", true));
        EditTextPreference folder = (EditTextPreference) settings.findPreference("folderSave");
        assertEquals(Utils.folder_path, folder.getEditText().getText().toString());
        // Calling the listener directly updates the static path without opening the dialog.
        folder.getOnPreferenceChangeListener().onPreferenceChange(folder, "/sdcard/Saved");
        assertEquals("/sdcard/Saved", Utils.folder_path);
    }

    @Test
    public void openPostApp() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        MainTest.started(main);
        main.instaBut.performClick();
        // Without a launchable post app, the button only toasts.
        assertEquals(main.getString(R.string.instaNotFound), ShadowToast.getTextOfLatestToast());
        ComponentName launcher = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        // A launcher activity with a MAIN/LAUNCHER filter makes the post app's package resolvable.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        main.instaBut.performClick();
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void quitWithTwoBackPresses() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        HelpActivityTest.pressBackTwice(main, main.toast);
    }

    @Test
    public void rateDialogOnceDue() {
        // Nine starts first; the tenth must show a new dialog.
        for (int start = 1; start < 10; start++) Robolectric.buildActivity(Main.class).setup();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate != latest && rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the app's store page through the application.
        Intent store = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.bravedex.prosaver", store.getDataString());
    }
}
