package com.bravedex.prosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void firstStartShowsMainAndHelp() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(main.findViewById(R.id.swipeRefreshLayout));
        String started = "";
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) started += i + "\n";
        System.out.println(started);
        assertTrue(Utils.getPrefs(main).getBoolean("folderCreate", false));
        assertTrue(Utils.getPrefs(main).getBoolean("aset_fb", false));
    }
}
