/*
 * Robolectric tests that start MainActivity from its launcher intent and check what it shows,
 * loads, saves and installs, against an HttpServer on 127.0.0.1. The server is held in a static
 * field, so it is created by the first @Before in the JVM and reused; each @Before then points
 * MainActivity's static addresses at it and resets the update file. Tests move the main looper's
 * virtual clock with idle to fire the app's timers, and poll with waitFor for work on the app's
 * own threads. The APK the server serves is just its own path as text, so a downloaded file proves
 * which URL was fetched.
 */
package com.example.zcai_tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** What MainActivity does, started as the launcher starts it, against a stand-in site on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Path and query the app appends to a site address; loaded() returns site + HOME when the home
     * page was loaded.
     */
    static final String HOME = "/wode?xbzst=true&app=true";
    static HttpServer server;
    /**
     * dead is site + "/gone", so every URL under it answers 404; update is read by the handler on
     * each request, so a test may change it before launch.
     */
    static String site, dead, update;
    /**
     * Atomic because the handler increments it on the server's thread while the test reads it.
     */
    static final AtomicInteger deadHits = new AtomicInteger();

    Application app;
    SharedPreferences zcai;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void pointAtLocalSite() throws Exception {
        // Port 0 makes the system pick a free port, read back below to build site.
        if (server == null) {
            // "/gone..." answers 404, "/update2025.txt" the update file, "*.apk" its own path, the rest the marker
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                boolean gone = path.startsWith("/gone");
                if (gone) {
                    deadHits.incrementAndGet();
                }
                String body = gone ? null : path.equals("/update2025.txt") ? update
                        : path.endsWith(".apk") ? path : "<p>10000000000重要不要删除</p>";
                // An empty body is sent with length -1, which in HttpServer means no body; 0 would
                // mean a chunked body of unknown length.
                byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            site = "http://127.0.0.1:" + server.getAddress().getPort();
            dead = site + "/gone";
        }
        // Rebuilt each test with 2099-01-01, which the install tests expect to be taken as newer;
        // anUpdateThatIsNotNewerIsNotDownloaded swaps in 2025-01-01.
        update = updateFile("2099-01-01");
        MainActivity.url_zcai = MainActivity.URL_arr = site;
        MainActivity.url_update = site + "/update2025.txt";
        // The mirror sits under /gone, so it always fails and only the main update URL can
        // succeed.
        MainActivity.url_update_mirror = dead + "/update2025.txt";
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it found first, in an earlier test's folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The same "zcai" preferences file the assertions read the app's saved settings from.
        zcai = app.getSharedPreferences("zcai", Context.MODE_PRIVATE);
    }

    static String updateFile(String version) {
        return "{\"url\":\"" + site + "\",\"tvapp\":\"" + version + "," + site + "/tvapp.apk\","
                + "\"tvapp_click\":\"" + version + "," + site + "/click.apk\"}";
    }

    void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the app's first
        // timers are already posted.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    static void idle(int seconds) {
        // Runs only main-looper tasks due within the given virtual time; threads of the app are
        // not advanced by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the app's worker threads, running what they post to the main thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s of real time, then the assertion fails the test
        // if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    String loaded() {
        // null until the WebView has been asked to load anything.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    void key(int keyCode) {
        // Both DOWN and UP are sent, so a handler acting on either edge sees the key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only a DOWN event at (1,1) is sent, with no UP, so no click follows it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    File download() {
        // The fixed name the app downloads its update under, in the same folder DownloadUtils
        // writes to.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "智彩电子图.apk");
    }

    /** Waits for the update's APK to be downloaded and handed to the system installer. */
    void assertInstalled(String apk) throws Exception {
        // peek leaves the intent in place; getNextStartedActivity below consumes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File file = download();
        // Equal URIs show the installer was given exactly this file through the app's provider.
        assertEquals(FileProvider.getUriForFile(app, "com.example.zcai_tv.fileprovider", file), installer.getData());
        waitFor(() -> {
            try {
                // The server's APK body is its path, so the content names the APK fetched, e.g.
                // "/tvapp.apk" or "/click.apk".
                return apk.equals(new String(Files.readAllBytes(file.toPath()), UTF_8));
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void launchLoadsTheSavedSiteOneSecondLater() {
        launch();
        // The default rotation is 90, so the WebView's width takes the screen height and its
        // height the screen width.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(90f, activity.webView.getRotation(), 0);
        assertEquals(activity.heightPixels, activity.webView.getLayoutParams().width);
        assertEquals(activity.widthPixels, activity.webView.getLayoutParams().height);
        assertEquals("旋转270度", activity.rotateButton.getText().toString());
        assertEquals("摇控器:按(下)键重装APP,按(OK)键旋转屏幕", activity.remoteButton.getText().toString());
        assertEquals(View.VISIBLE, activity.rotateButton.getVisibility());
        assertEquals(View.VISIBLE, activity.remoteButton.getVisibility());
        // Nothing is loaded at start; the first load comes after one second of virtual time.
        assertNull(loaded());
        idle(1);
        assertEquals(site + HOME, loaded());
    }

    @Test
    public void withoutNetworkTheNoticeCountsTriesUntilTheNetworkComes() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be given back in the second launch.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        idle(1);
        assertEquals(View.VISIBLE, activity.button_txet.getVisibility());
        // Tries 1 at 1 s and 4 at 16 s fit a retry every 5 s; 5 s later the text turns into the
        // final notice.
        assertEquals("网络未连接，重新请求第1次！", activity.button_txet.getText().toString());
        idle(15);
        assertEquals("网络未连接，重新请求第4次！", activity.button_txet.getText().toString());
        idle(5);
        assertTrue(activity.button_txet.getText().toString().startsWith("\n网络未连接,请检查网络."));
        assertNull(loaded());
        controller.pause().stop().destroy();

        // A fresh launch with the network given back after the first try must hide the notice and
        // load home within 5 s.
        launch();
        idle(1);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        idle(5);
        assertEquals(View.GONE, activity.button_txet.getVisibility());
        assertEquals(site + HOME, loaded());
    }

    @Test
    public void addressCheckMovesTheFirstWorkingAddressToTheFrontAndReloads() throws Exception {
        MainActivity.url_zcai = dead;
        MainActivity.URL_arr = dead + "," + site;
        launch();
        idle(10);
        // The saved first address is loaded first even though it answers 404.
        assertEquals(dead + HOME, loaded());
        // The address check runs on a thread, so waitFor lets it save the working address and
        // reorder the list.
        waitFor(() -> site.equals(zcai.getString("Url", null)));
        assertEquals(site + "," + dead, zcai.getString("URL_arr", null));
        // One more second triggers the reload onto the address now at the front.
        idle(1);
        assertEquals(site + HOME, loaded());
    }

    @Test
    public void whenEveryAddressFailsTheUpdateFileGivesTheAddressesAndANewerApp() throws Exception {
        MainActivity.URL_arr = dead;
        String failingToo = dead + "/new";
        // The update's own address lies under /gone as well, so it fails too.
        update = update.replace("\"url\":\"" + site, "\"url\":\"" + failingToo);
        deadHits.set(0);
        launch();
        idle(10);
        waitFor(() -> failingToo.equals(zcai.getString("URL_arr", null)));
        assertInstalled("/tvapp.apk");
        // 5 s later the update's addresses are checked once; when they fail too, the check stops
        idle(5);
        // The count must reach two and then stay there through 5 s more of virtual time and half a
        // second of real time, so no further check runs.
        waitFor(() -> deadHits.get() == 2);
        idle(5);
        Thread.sleep(500);
        assertEquals(2, deadHits.get());
    }

    @Test
    public void downKeyClearsTheSettingsAndReinstallsTheClickVersion() throws Exception {
        zcai.edit().putString("Url", site).putInt("Rotation", 0).commit();
        launch();
        // The down key clears the saved settings, runs the page's cookie clearing script and
        // reinstalls from the tvapp_click entry.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(zcai.contains("Rotation"));
        assertEquals("javascript:clearCookiesALL()", loaded());
        assertEquals("正在重新安装APP，请不要关闭APP..." + Build.VERSION.SDK_INT, activity.remoteButton.getText().toString());
        assertInstalled("/click.apk");
    }

    @Test
    public void anUpdateThatIsNotNewerIsNotDownloaded() throws Exception {
        update = updateFile("2025-01-01");
        launch();
        // A touch on the remote button starts the update check, seen finishing when URL_arr is
        // saved.
        touch(activity.remoteButton);
        waitFor(() -> site.equals(zcai.getString("URL_arr", null)));
        // Half a second gives a download that should not happen time to show up before the two
        // checks.
        Thread.sleep(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(download().exists());
    }

    @Test
    public void rotateButtonAndOkKeyTurnTheScreenRoundAndReload() {
        launch();
        int width = activity.widthPixels, height = activity.heightPixels;
        // Each click turns 90 to 270, 270 to 90, 90 to 0 and 0 to 270, with the button naming the
        // next turn.
        String[][] steps = {{"270", "旋转90度"}, {"90", "不旋转"}, {"0", "旋转270度"}, {"270", "旋转90度"}};
        for (String[] step : steps) {
            // Loading about:blank first makes the home URL after the click prove a reload.
            activity.webView.loadUrl("about:blank");
            activity.rotateButton.performClick();
            int rotation = Integer.parseInt(step[0]);
            assertEquals(rotation, activity.webView.getRotation(), 0);
            assertEquals(rotation, activity.descView.getRotation(), 0);
            // At 0 the WebView keeps the screen's width and height; at 90 or 270 they are swapped.
            assertEquals(rotation == 0 ? width : height, activity.webView.getLayoutParams().width);
            assertEquals(rotation == 0 ? height : width, activity.webView.getLayoutParams().height);
            assertEquals(step[1], activity.rotateButton.getText().toString());
            assertEquals(rotation, zcai.getInt("Rotation", -1));
            assertEquals(step[1], zcai.getString("Rotation_text", null));
            assertEquals(site + HOME, loaded());
        }
        // The OK key turns 270 to 90 while the buttons show; after the touch hides them it leaves
        // 90 as it is.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(90f, activity.webView.getRotation(), 0);
        touch(activity.webView);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(90f, activity.webView.getRotation(), 0);
    }

    @Test
    public void touchOnThePageShowsAndHidesTheButtonsWhichHideAfter30s() {
        launch();
        // The buttons are still shown at 29 s and hidden at 30 s; each touch on the page then
        // toggles them.
        idle(29);
        assertEquals(View.VISIBLE, activity.remoteButton.getVisibility());
        idle(1);
        assertEquals(View.GONE, activity.rotateButton.getVisibility());
        assertEquals(View.GONE, activity.remoteButton.getVisibility());
        touch(activity.webView);
        assertEquals(View.VISIBLE, activity.rotateButton.getVisibility());
        assertEquals(View.VISIBLE, activity.remoteButton.getVisibility());
        touch(activity.webView);
        assertEquals(View.GONE, activity.rotateButton.getVisibility());
        assertEquals(View.GONE, activity.remoteButton.getVisibility());
    }

    @Test
    public void onlyTheSavedSitesAreFollowedAndSslErrorsCancel() {
        launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // true means the WebView does not follow the URL: only addresses on the saved site are
        // opened.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example/"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, site + "/page"));
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // A null SslError is enough here; the handler must be cancelled, not told to proceed.
        client.onReceivedSslError(activity.webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void aFinishedSitePageIsWhatTheNextLoadOpens() {
        launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The rotate button's reload shows which URL is opened next: a finished
        // "/xbzst?…&app=true" page is kept, "/xbzst/list" leaves it unchanged, and "/xbzst?page=3"
        // makes it home again.
        client.onPageFinished(activity.webView, site + "/xbzst?page=2&app=true");
        activity.rotateButton.performClick();
        assertEquals(site + "/xbzst?page=2&app=true", loaded());
        client.onPageFinished(activity.webView, site + "/xbzst/list");
        activity.rotateButton.performClick();
        assertEquals(site + "/xbzst?page=2&app=true", loaded());
        client.onPageFinished(activity.webView, site + "/xbzst?page=3");
        activity.rotateButton.performClick();
        assertEquals(site + HOME, loaded());
    }

    @Test
    public void cookiesSavedAtStopAreSetBeforeTheNextLoad() {
        launch();
        CookieManager.getInstance().setCookie(site, "token=abc");
        // Stop saves the site's cookies; they are removed here so only the saved copy can bring
        // them back.
        controller.pause().stop();
        CookieManager.getInstance().removeAllCookie();
        idle(1);
        assertEquals(site + HOME, loaded());
        // The cookie is back when the delayed load runs one second after stop.
        assertEquals("token=abc", CookieManager.getInstance().getCookie(site));
    }

    @Test
    public void backKeyWithoutHistoryFinishes() {
        launch();
        // With no page history the back key finishes the activity instead of going back.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
