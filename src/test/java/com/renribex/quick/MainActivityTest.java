/*
 * Robolectric tests that start MainActivity against a GameApi whose sign-in answers from system
 * properties and which logs every call under the tag GameApi. Each test builds the activity with
 * start and advances the main looper with waitFor past the sign-in delay. It then checks views,
 * toasts, loaded URLs and counts of logged SDK calls. Page calls go through the JavaScript object
 * registered on the game view. The controller and activity fields hold the latest started
 * activity, and clearSettings resets the JVM-wide properties after each test.
 */
package com.renribex.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.renribex.sdkcommunication.entity.AuthEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL GameApi's sign-in answers with when game.url is unset, so every default start should
     * load it.
     */
    private static final String GAME_URL = "http://localhost:8080/index.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void clearSettings() {
        // System properties outlive a test within the JVM. Clearing them returns the next test to
        // the sign-in's defaults (open server, default URL) and to a direct network.
        for (String key : new String[]{"game.open", "game.notice", "http.proxyHost", "http.proxyPort"}) {
            System.clearProperty(key);
        }
    }

    private void start(boolean wait) {
        // setup() drives create, start, resume and visible, so the sign-in has begun before wait
        // is checked. Tests pass false to see the splash before the delay ends.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (wait) {
            waitFor(1000);
        }
    }

    private void waitFor(long millis) {
        // Runs main-looper tasks due within the given time; 1000 ms is enough for the delay after
        // which the signed-in game view shows.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private WebView gameView() {
        // Here the X5 view's getView returns a platform WebView, which the Robolectric shadow
        // calls below need.
        return (WebView) ((X5WebView) activity.findViewById(R.id.gameweb)).getView();
    }

    private String gameUrl() {
        return shadowOf(gameView()).getLastLoadedUrl();
    }

    private long sdkCalls(String call) {
        // Counts by prefix, so "sdkLogin" also matches the "sdkLogin answers ..." line.
        // Robolectric resets ShadowLog between tests, so each test starts from zero.
        return ShadowLog.getLogsForTag("GameApi").stream().filter(log -> log.msg.startsWith(call)).count();
    }

    /** The page's JS calls the object registered as "andriod". */
    private void callPage(String method, String... args) throws Exception {
        Object bridge = shadowOf(gameView()).getJavascriptInterface("andriod");
        // One String parameter per argument, matching the bridge's signatures: no arguments looks
        // up gameLogout(), and one JSON argument looks up a method taking one String.
        Class<?>[] types = Collections.nCopies(args.length, String.class).toArray(new Class<?>[0]);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // Runs whatever the bridge method posted to the main looper before the caller asserts.
        waitFor(0);
    }

    @Test
    public void startSignsInAndShowsTheGameOfTheLoginAnswer() {
        start(false);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Before the delay only the splash shows; after 1000 ms the game view replaces it, at the
        // sign-in's URL.
        assertTrue(shown(R.id.cl_splash));
        waitFor(1000);
        assertTrue(shown(R.id.gameweb));
        assertFalse(shown(R.id.cl_splash));
        assertEquals(GAME_URL, gameUrl());

        controller.newIntent(new Intent());
        activity.onActivityResult(1, 2, null);
        controller.pause().stop().restart().destroy();
        // Every lifecycle step forwarded to GameApi must have logged at least once. sdkInit and
        // sdkLogin show that the start signs in, and the rest show that each callback above is
        // passed on.
        for (String step : new String[]{"onCreate", "sdkInit", "sdkLogin", "onStart", "onResume", "onNewIntent",
                "onActivityResult", "onPause", "onStop", "onRestart", "onDestroy"}) {
            assertTrue(step, sdkCalls(step) > 0);
        }
    }

    @Test
    public void closedServerShowsItsNoticeAndAccountSwitchLoadsTheNewGame() {
        // A closed server: the sign-in answers open=false with this notice, which must appear as a
        // short toast while the game view stays hidden.
        System.setProperty("game.open", "false");
        System.setProperty("game.notice", "Closed until 10:00");
        start(true);
        assertEquals("Closed until 10:00", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertFalse(shown(R.id.gameweb));

        // The switch's answer is open, and its URL must load exactly 1000 ms later: at 999 ms the
        // view is still hidden, and one more millisecond loads it.
        activity.onAccoutSwitch(new AuthEntity("http://localhost:8080/other", true, ""));
        waitFor(999);
        assertFalse(shown(R.id.gameweb));
        waitFor(1);
        assertEquals("http://localhost:8080/other", gameUrl());
    }

    @Test
    public void pageLogoutEndsInTheSdkLogoutWhichSignsInAgain() throws Exception {
        start(true);
        // GameApi.logout calls the stored login listener's onLogout. The activity then falls back
        // to the splash and signs in again after the delay, making the sdkLogin count 2.
        callPage("gameLogout");
        assertEquals(1, sdkCalls("logout"));
        assertTrue(shown(R.id.cl_splash));
        assertEquals(View.GONE, activity.findViewById(R.id.gameweb).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_loading).getVisibility());
        waitFor(1000);
        assertTrue(shown(R.id.gameweb));
        assertEquals(2, sdkCalls("sdkLogin"));
    }

    @Test
    public void tapOnTheLoadingPanelSignsInAgain() {
        start(false);
        // performClick returns true only when a click listener ran; here that listener must start
        // a second sign-in at once, with no wait.
        assertTrue(activity.findViewById(R.id.cl_loading).performClick());
        assertEquals(2, sdkCalls("sdkLogin"));
    }

    @Test
    public void pagePaymentIsRefusedUnpaidWithALongToastNamingTheOrder() throws Exception {
        start(true);
        // GameApi's payment always answers with payError. The activity must show that message as a
        // long toast, built here from productName and amount.
        callPage("requestGamePay", "{\"orderId\":\"A7\",\"productName\":\"60 gems\",\"amount\":\"6.00\"}");
        assertEquals("Payment refused: 60 gems for 6.00 is unpaid", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Malformed JSON must reach the SDK as a null order, the one case whose message is "no
        // order was given".
        callPage("requestGamePay", "{not json");
        assertEquals("Payment refused: no order was given", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageRoleIsParsedAndReported() throws Exception {
        start(true);
        callPage("setGameLoad", "{\"roleId\":\"9\",\"roleName\":\"Lin\",\"roleLevel\":\"12\",\"serverName\":\"S1\"}");
        // Gson writes fields in declaration order, so the logged JSON equals the page's only when
        // all four fields were parsed into RoleParam and passed on.
        assertEquals(1, sdkCalls("sdkReport {\"roleId\":\"9\",\"roleName\":\"Lin\",\"roleLevel\":\"12\",\"serverName\":\"S1\"}"));
    }

    @Test
    public void backKeyKillsTheAppsProcessesAndExits() {
        start(true);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.pid = 4242;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A repeated Back press (repeat count 1) must be ignored, so no process is killed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(back, 0, 1));
        assertFalse(ShadowProcess.wasKilled(4242));

        // Turns System.exit into a SecurityException carrying its status, so the test survives it.
        // The empty checkPermission lets every other check pass, including removing this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exception stops onKeyDown at System.exit(0), so the kills asserted below must
            // already have happened before the exit.
            assertEquals("exit 0", assertThrows(SecurityException.class,
                    () -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(ShadowProcess.wasKilled(4242));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void notchOfTheBrandPadsTheRoot() {
        // With this feature set and this manufacturer, getDeviceBrand gives 1 and
        // getNotchSizeAtOppo its fixed 80 px, which must pad the root's top. A manufacturer
        // outside the list gives -1 and no padding.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        ShadowBuild.setManufacturer("OPPO");
        start(false);
        assertEquals(80, activity.findViewById(R.id.cl_root).getPaddingTop());

        ShadowBuild.setManufacturer("Nokia");
        start(false);
        assertEquals(0, activity.findViewById(R.id.cl_root).getPaddingTop());
    }

    @Test
    public void keyboardShrinksTheContentToTheVisibleFrame() {
        start(true);
        View decor = activity.getWindow().getDecorView();
        View content = activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        // Example: with a full height of 800 px, a 400 px display makes the content 400. A 700 px
        // display (a drop of 1/8) restores the full 800, so a small drop is not taken as a
        // keyboard.
        int full = decor.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setHeight(full / 2);
        // The activity's resize runs from the global layout listener, so the test fires it by hand
        // after each display change.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, content.getLayoutParams().height);
        display.setHeight(full - full / 8);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);
    }

    @Test
    public void focusHidesTheSystemBars() {
        start(true);
        activity.onWindowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Masking with the six flags checks that all of them are set while ignoring any other
        // visibility bits.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void gameLinksLoadInTheSameViewAndOthersOutsideIt() {
        start(true);
        // Returning true means the view handles the link itself. The game URL with a fragment
        // loads in the same view. Any other link leaves the view's URL unchanged and goes to a
        // started activity as the Intent's data.
        assertTrue(shadowOf(gameView()).getWebViewClient().shouldOverrideUrlLoading(gameView(), GAME_URL + "#2"));
        assertEquals(GAME_URL + "#2", gameUrl());
        assertTrue(shadowOf(gameView()).getWebViewClient().shouldOverrideUrlLoading(gameView(), "http://other.example/"));
        assertEquals(GAME_URL + "#2", gameUrl());
        assertEquals("http://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Each download ends by logging that the files folder exists. */
    private void waitForDownloads(long count) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s and returns quietly on timeout; the assertions after
        // it then decide.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("test").stream().filter(l -> l.msg.equals("存在")).count() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void downloadSavesTheServedZipInFiles() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("zip bytes"));
            server.start();
            // Routes plain HTTP through the mock server as a proxy, which is why the request line
            // below carries the absolute URL, as proxied requests do.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            start(false);
            activity.download();
            assertEquals("GET http://cdn.example/sdkdome/ganksdk136.zip HTTP/1.1",
                    server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
            waitForDownloads(1);
            File zip = new File(activity.getFilesDir(), "ganksdk136.zip");
            assertEquals("zip bytes", new String(Files.readAllBytes(zip.toPath()), "UTF-8"));

            // A failed download (404) must still log its end, making the count 2, and must leave
            // the earlier file's bytes untouched.
            server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
            activity.download();
            waitForDownloads(2);
            assertEquals("zip bytes", new String(Files.readAllBytes(zip.toPath()), "UTF-8"));
        }
    }
}
