package com.example.zcai_tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): Android's launcher, played by Robolectric, the app's host here. Points the
 * site addresses at -Dsite and the update file at -Dupdate, starts MainActivity from the launcher's
 * intent, lets 20 s of its timers run and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        String site = System.getProperty("site", "http://127.0.0.1:8000");
        MainActivity.url_zcai = MainActivity.URL_arr = site;
        // Main and mirror share one address here; -Dupdate defaults to the site.
        MainActivity.url_update = MainActivity.url_update_mirror = System.getProperty("update", site) + "/update2025.txt";
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Runs 20 s of main-looper time: past the 1 s delayed load, short of the 30 s button hide.
        for (int second = 0; second < 20; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200); // the address check and the update run on threads of their own
        }
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("WebView rotation: " + activity.webView.getRotation());
        show("Rotate button", activity.rotateButton);
        show("Remote button", activity.remoteButton);
        show("Notice", activity.button_txet);
        // This must be the file name the app downloads to.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "智彩电子图.apk");
        System.out.println("Downloaded: " + (apk.exists() ? apk + " (" + apk.length() + " bytes)" : "nothing"));
        // Prints null when no installer was started.
        System.out.println("Installer started: " + shadowOf(app).getNextStartedActivity());
    }

    static void show(String name, TextView view) {
        // Marks whether the view is currently shown or hidden.
        System.out.println(name + ": " + view.getText() + (view.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
    }
}
