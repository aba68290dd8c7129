/*
 * Runs a sign-in page in a sheet-style WebView, hands the first token it finds back through
 * AuthSheetPlugin, then closes. A token can arrive three ways: a noteey: or http(s) URL seen by
 * the WebViewClient callbacks, a call from the injected HOOK_JS script when the page stores the
 * localStorage key token, or the same script installed again by a poll every 350 ms. All three
 * paths meet in finishWithToken, and the callbackDelivered flag limits it to one delivery. Before
 * loading, the cache, history, web storage and all cookies are wiped so each opening starts signed
 * out. The page loads only after the cookie removal has completed.
 */
package com.belraria.noteey;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * 覆盖层 WebView，用于第三方登录。
 *
 * token 通过以下途径返回：
 *    - `window.NoteeyNative.completeWithToken(token)`（注入脚本在 localStorage.setItem('token') 时调用）
 *    - noteey://?token=... 或 http(s) 链接上的 native_auth_token 参数
 *
 * safety net（安全网）: 轮询重新注入 localStorage.token 监听脚本
 */
public class AuthSheetActivity extends AppCompatActivity {

    private static final String TAG = "AuthSheet";
    /**
     * Most recently created sheet, held weakly so this static field does not keep a finished
     * activity alive. closeIfOpen reads it. finish and onDestroy clear it only while it still
     * points to this instance, so an older sheet being torn down cannot clear a newer one.
     */
    private static WeakReference<AuthSheetActivity> current;

    private WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps installing the hook so it can be in place before onPageFinished fires for a page.
     * HOOK_JS returns early once its flag is set, so repeated runs do nothing on a page that
     * already has it. The runnable reschedules itself every 350 ms and stops once a token is
     * delivered or the WebView is gone.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollOnce();
            if (!callbackDelivered && webView != null) {
                mainHandler.postDelayed(this, 350);
            }
        }
    };

    /**
     * Set once by finishWithToken and never reset. It stops the hook, the poll and the URL
     * callbacks from each reporting the same token.
     */
    private boolean callbackDelivered;

    /**
     * Called by the plugin and by MainActivity. The isFinishing check avoids a second finish, and
     * with it a second sheetFinished event, for a sheet that is already closing.
     */
    public static void closeIfOpen() {
        AuthSheetActivity active = current != null ? current.get() : null;
        if (active != null && !active.isFinishing()) {
            active.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so closeIfOpen can reach this sheet as soon as it exists.
        current = new WeakReference<>(this);
        overridePendingTransition(R.anim.auth_sheet_enter, android.R.anim.fade_out);
        setContentView(R.layout.activity_auth_sheet);

        View backdrop = findViewById(R.id.auth_sheet_backdrop);
        TextView close = findViewById(R.id.auth_sheet_close);
        backdrop.setOnClickListener(v -> finish());
        close.setOnClickListener(v -> finish());
        String closeText = getIntent() != null ? getIntent().getStringExtra("closeText") : null;
        if (closeText != null && !closeText.isEmpty()) {
            close.setText(closeText);
        } else {
            close.setText(R.string.auth_sheet_close);
        }

        // Without a url extra there is nothing to show, so the sheet closes at once; finish still
        // emits sheetFinished.
        String url = getIntent() != null ? getIntent().getStringExtra("url") : null;
        if (url != null && !url.isEmpty()) {
            setupWebView(url);
            // The first poll runs 400 ms after creation. The page load itself waits for cookie
            // removal, so early polls may run on a blank page.
            mainHandler.postDelayed(pollRunnable, 400);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The poll is stopped first so it cannot touch a destroyed WebView.
        mainHandler.removeCallbacks(pollRunnable);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
        if (current != null && current.get() == this) {
            current = null;
        }
    }

    /**
     * Marks the window with __noteeyTokenHook so the hook installs only once per page. It wraps
     * setItem both on Storage.prototype and on the localStorage object itself. Each wrapper calls
     * the original first, then NoteeyNative.completeWithToken when the key is token and the value
     * is truthy. Errors are swallowed so a failed wrap does not break the page.
     */
    private static final String HOOK_JS =
            "(function(){if(window.__noteeyTokenHook)return true;window.__noteeyTokenHook=1;"
                    + "function send(t){try{if(t&&window.NoteeyNative){NoteeyNative.completeWithToken(String(t));}}catch(e){}}"
                    + "try{var proto=Storage.prototype;var raw=proto.setItem;"
                    + "proto.setItem=function(k,v){raw.call(this,k,v);if(String(k)==='token'&&v)send(v);};}catch(e){}"
                    + "try{var ls=window.localStorage;var raw2=ls.setItem.bind(ls);"
                    + "ls.setItem=function(k,v){raw2(k,v);if(String(k)==='token'&&v)send(v);};}catch(e){}"
                    + "return true;})();";

    private void setupWebView(String url) {
        webView = findViewById(R.id.auth_sheet_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // With multiple windows turned off, links that ask for a new window open in this same
        // WebView, where the URL callbacks can still see them.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        String ua = settings.getUserAgentString();
        if (ua != null && ua.contains("wv")) {
            // Strip the embedded WebView markers from the user agent.
            ua = ua.replace("; wv", "").replace(" Version/4.0", "");
            settings.setUserAgentString(ua);
        }

        // CookieManager is process-wide, so these settings and the later removeAllCookies also
        // apply to the app's main WebView, including the region cookie that MainActivity seeds.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The interface name must match the NoteeyNative object that HOOK_JS calls.
        webView.addJavascriptInterface(new NoteeyBridge(), "NoteeyNative");

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(
                new WebViewClient() {
                    // Returning true stops the WebView from loading the URL; handleUrl decides
                    // which URLs that applies to.
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, WebResourceRequest request) {
                        return handleUrl(request.getUrl());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUrl(Uri.parse(url));
                    }

                    // onPageStarted and doUpdateVisitedHistory ignore the result of handleUrl.
                    // They use it only to spot tokens in URLs that reach the page without passing
                    // shouldOverrideUrlLoading, such as history updates.
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        if (url != null) {
                            handleUrl(Uri.parse(url));
                        }
                    }

                    @Override
                    public void doUpdateVisitedHistory(
                            WebView view, String url, boolean isReload) {
                        if (url != null) {
                            handleUrl(Uri.parse(url));
                        }
                        super.doUpdateVisitedHistory(view, url, isReload);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The hook is installed again after every finished load because a new page
                        // starts with a fresh window object that lacks it.
                        view.evaluateJavascript(HOOK_JS, null);
                    }
                });

        webView.clearCache(true);
        webView.clearHistory();
        // The load waits until the cookies are gone so the sign-in page cannot see a previous
        // session. The null check covers a sheet destroyed before the callback runs.
        clearLoginSession(url, () -> {
            if (webView != null) {
                webView.loadUrl(url);
            }
        });
    }

    private void pollOnce() {
        if (callbackDelivered || webView == null) {
            return;
        }
        webView.evaluateJavascript(HOOK_JS, null);
    }

    private void clearLoginSession(String url, Runnable onDone) {
        WebStorage webStorage = WebStorage.getInstance();
        Uri parsed = Uri.parse(url);
        if (parsed.getScheme() != null && parsed.getHost() != null) {
            String origin =
                    parsed.getScheme()
                            + "://"
                            + parsed.getHost()
                            + (parsed.getPort() > 0 ? ":" + parsed.getPort() : "");
            webStorage.deleteOrigin(origin);
        }
        webStorage.deleteOrigin("https://accounts.google.com");
        webStorage.deleteOrigin("https://appleid.apple.com");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(
                done -> {
                    cookieManager.flush();
                    onDone.run();
                });
    }

    private boolean handleUrl(Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme != null && scheme.equalsIgnoreCase("noteey")) {
            String token = uri.getQueryParameter("token");
            if (token != null && !token.isEmpty()) {
                finishWithToken(token);
                return true;
            }
        }

        if (scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            String token = uri.getQueryParameter("native_auth_token");
            if (token != null && !token.isEmpty()) {
                finishWithToken(token);
                return true;
            }
            return false;
        }

        return true;
    }

    private void finishWithToken(String token) {
        if (callbackDelivered) {
            return;
        }
        callbackDelivered = true;
        mainHandler.removeCallbacks(pollRunnable);
        // Only the token length is logged.
        Log.i(TAG, "finishWithToken, len=" + token.length());
        // authSuccess is emitted before finish runs, so listeners receive it ahead of the
        // sheetFinished event that finish emits.
        AuthSheetPlugin.notifyAuthSuccess(token);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the sign-in page history before it closes the sheet.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.auth_sheet_exit);
        if (current != null && current.get() == this) {
            current = null;
        }
        // This runs on every finish, whether it comes from a token, the close button, the
        // backdrop, back or closeIfOpen.
        AuthSheetPlugin.notifyClosed();
    }

    /**
     * These methods are exposed to page JavaScript as NoteeyNative. They are called off the main
     * thread, so each one posts its work to mainHandler.
     */
    private class NoteeyBridge {
        @JavascriptInterface
        public void openUrl(String url) {
            if (url == null) {
                return;
            }
            // The result of handleUrl is ignored here; only a token in the URL has an effect.
            mainHandler.post(() -> handleUrl(Uri.parse(url)));
        }

        @JavascriptInterface
        public void completeWithToken(String token) {
            if (token == null || token.isEmpty()) {
                return;
            }
            Log.i(TAG, "completeWithToken from JS");
            mainHandler.post(() -> finishWithToken(token));
        }
    }
}
