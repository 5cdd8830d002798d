package com.bravedex.prosaver;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the post stand-in (stubs/poststub) as a process of its own, once, and helps tests wait
 * for the app's background work.
 */
final class PostStandIn {
    static final String PICTURE = "https://www.instagram.com/p/Bq3PicturePost/";
    static final String VIDEO = "https://www.instagram.com/p/Bq3VideoPost01/";
    static final String MISSING = "https://www.instagram.com/p/NoSuchPost/";

    static synchronized void start() throws Exception {
        if (listening()) return;
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes", "poststub.PostServer",
                "src/test/resources/posts", "target/stub-server.p12", "stubpass")
                .redirectErrorStream(true).redirectOutput(new File("target/post-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 200 && !listening(); i++) Thread.sleep(50);
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /**
     * Runs the main looper as a device would, its clock moving on by 10 ms after at most 20 tasks
     * (the pull-to-refresh frame re-posts its scroll task until its scroller's time is up), until
     * done holds, for at most 30 s.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 3000; i++) {
            for (int task = 0; task < 20 && !looper.isIdle(); task++) looper.runOneTask();
            if (done.call()) return;
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
