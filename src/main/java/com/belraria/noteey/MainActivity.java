/*
 * Capacitor host activity that prepares the main WebView. It resolves the app region and seeds it
 * as a noteey_app_region cookie for localhost. It injects the document-start script from
 * AppRegion, turns off overscroll and nested scrolling, and keeps dark system bar icons. It also
 * registers AuthSheetPlugin and closes any open auth sheet when a noteey: intent arrives, either
 * at launch or later through onNewIntent.
 */
package com.belraria.noteey;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.Collections;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register before super.onCreate() — Capacitor creates the bridge during base onCreate.
        // Resolve region before the WebView loads.
        AppRegion.resolveAndPersist(this);
        registerPlugin(AuthSheetPlugin.class);
        super.onCreate(savedInstanceState);
        applyDarkSystemBarIcons();
        maybeForceCloseAuthSheet(getIntent());
        AppUpdateChecker.checkOnStartup(this);
    }

    /**
     * The region is resolved again here because load needs its value for the cookie. The cookie is
     * written before super.load(). The touch settings and the document-start script are applied
     * after it because they need the bridge WebView, which they check for null.
     */
    @Override
    protected void load() {
        String region = AppRegion.resolveAndPersist(this);
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // The cookie has no Domain attribute, so it is host-only for localhost and is set for
            // both http and https. flush writes it to storage.
            String cookie = "noteey_app_region=" + region + "; Path=/";
            cm.setCookie("http://localhost", cookie);
            cm.setCookie("https://localhost", cookie);
            cm.flush();
        } catch (Throwable t) {
            Log.w("Noteey", "seed region cookie failed", t);
        }
        super.load();
        configureWebViewTouchBehavior();
        injectRegionDocumentStartScript();
    }

    /**
     * 关闭系统级回弹与嵌套滚动。
     */
    private void configureWebViewTouchBehavior() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return;
            }
            WebView webView = getBridge().getWebView();
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            webView.setNestedScrollingEnabled(false);
        } catch (Throwable t) {
            Log.w("Noteey", "configureWebViewTouchBehavior failed", t);
        }
    }

    private void injectRegionDocumentStartScript() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return;
            }
            WebView webView = getBridge().getWebView();
            String script = AppRegion.documentStartScript(this);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The "*" rule applies the script to every origin. On WebViews without
                // DOCUMENT_START_SCRIPT support, no script is added.
                WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton("*"));
            }
        } catch (Throwable t) {
            Log.w("Noteey", "injectRegionDocumentStartScript failed", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon setting is applied again on each resume.
        applyDarkSystemBarIcons();
        AppUpdateChecker.onActivityResume(this);
    }

    /** Light backgrounds → dark status/navigation icons. */
    private void applyDarkSystemBarIcons() {
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);
    }

    /** A noteey:// callback intent closes any open auth sheet. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this callback intent rather than the launch
        // intent.
        setIntent(intent);
        maybeForceCloseAuthSheet(intent);
    }

    private void maybeForceCloseAuthSheet(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String scheme = data.getScheme();
        if (scheme != null && scheme.equalsIgnoreCase("noteey")) {
            // closeIfOpen can only see a sheet whose onCreate has already run. The close is
            // therefore retried at 200 ms and 500 ms to catch a sheet that is still starting.
            // Extra calls do nothing once the sheet is finishing or gone.
            forceCloseAuthSheet();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::forceCloseAuthSheet, 200);
            handler.postDelayed(this::forceCloseAuthSheet, 500);
        }
    }

    private void forceCloseAuthSheet() {
        AuthSheetActivity.closeIfOpen();
    }
}
