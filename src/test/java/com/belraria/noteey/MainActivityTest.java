/*
 * Holds helpers that the other tests import: deviceHasWebView gives Robolectric a WebView package,
 * and waitFor steps the main looper until a condition holds. It also checks MainActivity's first
 * start: the bundled page on the local origin, the region stored and mirrored in a cookie, the
 * AuthSheet plugin registered, WebView overscroll and nested scrolling turned off, and light
 * status and navigation bars.
 */
package com.belraria.noteey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The device's WebView, which Capacitor's Bridge asks for; Robolectric has none of its own. */
    static void deviceHasWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // Each test's setUp calls this before building MainActivity, since building it without a
        // WebView package fails.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** Runs the main looper one task at a time until {@code done}, so that no step (a script sent to the page, a toast) is missed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after 20 s. The assertion message carries the latest toast, which is often the
        // app's only hint of what went wrong.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            // A zero time means no task is queued. The condition may depend on work on other
            // threads, such as a download, so the loop sleeps 10 ms instead of spinning.
            if (looper.getNextScheduledTaskTime().isZero()) {
                Thread.sleep(10);
            } else {
                // Runs one task at a time, so the condition is checked again after each task.
                looper.runOneTask();
            }
        }
    }

    @Before
    public void setUp() {
        deviceHasWebView();
    }

    @Test
    public void startLoadsBundledPageWithRegion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();

        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        // The default en-US locale resolves to "com", and the first start already stores it.
        assertEquals("com", activity.getSharedPreferences(AppRegion.PREFS, 0)
                .getString(AppRegion.KEY_REGION, null));
        assertTrue(activity.getBridge().getPlugin("AuthSheet") != null);
        // The region is also set as a cookie on the local origin, so the page can read it.
        assertEquals("noteey_app_region=com", CookieManager.getInstance().getCookie("https://localhost"));
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertFalse(webView.isNestedScrollingEnabled());
        WindowInsetsControllerCompat bars =
                WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
    }
}
