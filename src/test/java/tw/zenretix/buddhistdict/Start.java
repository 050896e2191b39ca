package tw.zenretix.buddhistdict;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app under Robolectric: mvn test -Dtest=Start prints the page that MainActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Creates MainActivity as the launcher does and waits for the first-run copy to end. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The snapshot covers only threads alive now; joining each CopyThread waits for the
        // first-run copy to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MainActivity.CopyThread) thread.join();
        }
        // Runs the tasks the copy posted to the main thread, such as closing the progress dialog
        // and loading the page.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The text of the page the WebView shows, read from its file: URL. */
    static String shownPage(MainActivity activity) throws Exception {
        String url = shadowOf(activity.mWebView).getLastLoadedUrl();
        return new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launch().get();
        System.out.println(shadowOf(activity.mWebView).getLastLoadedUrl());
        System.out.println(shownPage(activity));
    }
}
