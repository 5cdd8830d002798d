/*
 * Robolectric tests of Main's first start and its capture switch. started drains every activity
 * intent an activity has started, and names each one by its class. When an intent has no
 * component, it is named by its action instead. MainScreenTest reuses started.
 */
package com.bravedex.prosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void firstStartShowsMainAndHelp() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(main.findViewById(R.id.swipeRefreshLayout));
        assertEquals(R.style.AppTheme, (int) shadowOf(main).callGetThemeResId());
        List<String> started = started(main);
        assertTrue(started.contains(HelpActivity.class.getName()));
        // The permission request appears as an action-only intent.
        assertTrue(started.contains("android.content.pm.action.REQUEST_PERMISSIONS"));
        // The first start records folderCreate and aset_fb and creates InstaSaver under the public
        // pictures folder.
        assertTrue(Utils.getPrefs(main).getBoolean("folderCreate", false));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "InstaSaver").isDirectory());
        assertTrue(Utils.getPrefs(main).getBoolean("aset_fb", false));
    }

    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void captureSwitchAndInstantCheckbox() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        ShadowApplication app = shadowOf(main.getApplication());
        // Clears services started during setup, so the next one recorded is the switch's.
        app.clearStartedServices();
        main.mainSwitch.performClick();
        assertEquals(MainService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Turning capture on reveals the instant checkbox.
        assertEquals(View.VISIBLE, main.switchInstant.getVisibility());
        assertTrue(Utils.getPrefs(main).getBoolean("switch", false));
        main.switchInstant.performClick();
        assertTrue(Utils.getPrefs(main).getBoolean("switchInstant", false));
        while (app.getNextStoppedService() != null) ;
        main.mainSwitch.performClick();
        assertEquals(MainService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(View.INVISIBLE, main.switchInstant.getVisibility());
        assertFalse(Utils.getPrefs(main).getBoolean("switch", true));
        // On resume, the switch follows MainService.isStarted, not the stored "switch" value,
        // which is false here. The flag is reset afterwards so other tests see it cleared.
        MainService.isStarted = true;
        controller.pause().resume();
        MainService.isStarted = false;
        assertTrue(main.mainSwitch.isChecked());
    }
}
