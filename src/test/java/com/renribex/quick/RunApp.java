/*
 * Sends every log line, including GameApi's call log, to standard output beside the printed
 * summary. It starts MainActivity and idles the main looper for one second. It has no assertions,
 * so it fails only if starting or idling throws.
 */
package com.renribex.quick;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start (README): MainActivity in its host, Robolectric; prints what the screen shows after the login delay. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        X5WebView game = activity.findViewById(R.id.gameweb);
        System.out.println("== screen: splash " + activity.findViewById(R.id.cl_splash).isShown()
                + ", loading panel " + activity.findViewById(R.id.cl_loading).isShown()
                + ", game view " + game.isShown());
        // The cast works because here the X5 view hands back a platform WebView, whose shadow
        // records the last loaded URL.
        System.out.println("== game view URL: " + shadowOf((WebView) game.getView()).getLastLoadedUrl());
        System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
