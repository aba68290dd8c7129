/*
 * Tests the AuthSheet plugin and AuthSheetActivity by posting Capacitor bridge messages into
 * MainActivity's WebView through its "androidBridge" interface, and by reading the replies from
 * the last JavaScript evaluated on that WebView. Each call gets a callbackId from a counter, so
 * replies to different calls can be told apart. openSheet checks that "open" starts
 * AuthSheetActivity and resolves, then builds that activity by hand from the recorded intent. The
 * tests cover the URL and close label, a rejected open, tokens reaching authSuccess listeners, a
 * token kept for a later listener, the ways the sheet closes, back navigation, and a deep link to
 * the main activity.
 */
package com.belraria.noteey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belraria.noteey.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The login sheet: the page's calls go through Capacitor's bridge as the page would make them. */
@RunWith(RobolectricTestRunner.class)
public class AuthSheetTest {

    private static final String LOGIN_URL = "https://login.example/start";

    private ActivityController<MainActivity> main;
    private WebView page;
    /**
     * Incremented before use, so ids start at 1: the first call("open", ...) gets "open1".
     */
    private int callbacks;

    @Before
    public void setUp() {
        MainActivityTest.deviceHasWebView();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The bridge messages go to this WebView, and it is also where the replies appear as
        // evaluated scripts.
        page = main.get().getBridge().getWebView();
    }

    /** Calls AuthSheet's method as the page's JavaScript does; returns the call's callbackId. */
    private String call(String method, String options) {
        String callbackId = method + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(page).getJavascriptInterface("androidBridge");
        // options is spliced in as it stands, so it must be the text of a valid JSON object.
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"AuthSheet\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Waits until the page is sent a result for {@code callbackId} that contains {@code text}. */
    private void awaitPageGets(String callbackId, String text) throws InterruptedException {
        waitFor(() -> {
            // Only the latest evaluated script is checked. That is why waitFor runs a single
            // looper task between checks: no reply is overwritten unseen.
            String js = shadowOf(page).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"") && js.contains(text);
        });
    }

    private String listen(String event) throws InterruptedException {
        String callbackId = call("addListener", "{\"eventName\":\"" + event + "\"}");
        // Waits until the bridge has saved the addListener call. Until then, an event fired at the
        // page would find no listener.
        waitFor(() -> main.get().getBridge().getSavedCall(callbackId) != null);
        return callbackId;
    }

    /** Opens the sheet through the page and starts the activity that it asked for. */
    private AuthSheetActivity openSheet(String options) throws InterruptedException {
        String callbackId = call("open", options);
        // Robolectric records started activities without launching them, so the sheet is built
        // from the recorded intent below.
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AuthSheetActivity.class.getName(), intent.getComponent().getClassName());
        awaitPageGets(callbackId, "\"success\":true");
        return Robolectric.buildActivity(AuthSheetActivity.class, intent).setup().get();
    }

    private static WebView sheetWebView(AuthSheetActivity sheet) {
        return sheet.findViewById(R.id.auth_sheet_webview);
    }

    @Test
    public void openLoadsTheUrlWithTheCloseText() throws Exception {
        AuthSheetActivity sheet = openSheet("{\"url\":\"" + LOGIN_URL + "\",\"closeText\":\"Done\"}");
        // The URL is loaded after setup, so the test waits for it rather than asserting at once.
        waitFor(() -> LOGIN_URL.equals(shadowOf(sheetWebView(sheet)).getLastLoadedUrl()));
        assertEquals("Done", ((TextView) sheet.findViewById(R.id.auth_sheet_close)).getText().toString());

        AuthSheetActivity plain = openSheet("{\"url\":\"" + LOGIN_URL + "\"}");
        // Without closeText the button shows "Close".
        assertEquals("Close", ((TextView) plain.findViewById(R.id.auth_sheet_close)).getText().toString());
    }

    @Test
    public void openWithoutUrlIsRejected() throws Exception {
        String callbackId = call("open", "{}");
        awaitPageGets(callbackId, "Must provide a URL to open");
        // A rejected open starts no activity.
        assertTrue(shadowOf(main.get()).peekNextStartedActivity() == null);
    }

    @Test
    public void tokenFromTheSheetReachesThePage() throws Exception {
        String listener = listen("authSuccess");
        AuthSheetActivity sheet = openSheet("{\"url\":\"" + LOGIN_URL + "\"}");
        // The sheet's WebView exposes "NoteeyNative" to the login page. Its completeWithToken is
        // called by reflection, as the page's script would call it. setAccessible allows this even
        // if the interface class is not public.
        Object nativeBridge = shadowOf(sheetWebView(sheet)).getJavascriptInterface("NoteeyNative");
        Method complete = nativeBridge.getClass().getMethod("completeWithToken", String.class);
        complete.setAccessible(true);
        complete.invoke(nativeBridge, "t1");

        awaitPageGets(listener, "\"token\":\"t1\"");
        // Delivering a token also finishes the sheet.
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void tokenLinksFinishTheSheetAndOtherLinksStay() throws Exception {
        String listener = listen("authSuccess");
        // Two link forms carry a token: the app's own scheme with a token parameter, and an https
        // page with a native_auth_token parameter.
        String[][] links = {{"noteey://auth?token=t2", "t2"}, {"https://login.example/done?native_auth_token=t3", "t3"}};
        for (String[] link : links) {
            AuthSheetActivity sheet = openSheet("{\"url\":\"" + LOGIN_URL + "\"}");
            WebView web = sheetWebView(sheet);
            // An ordinary link returns false, so the WebView loads it itself and the sheet stays
            // open.
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://login.example/next"));
            assertFalse(sheet.isFinishing());
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link[0]));
            awaitPageGets(listener, "\"token\":\"" + link[1] + "\"");
            assertTrue(sheet.isFinishing());
        }
    }

    @Test
    public void tokenBeforeTheListenerIsKeptForIt() throws Exception {
        AuthSheetActivity sheet = openSheet("{\"url\":\"" + LOGIN_URL + "\"}");
        WebView web = sheetWebView(sheet);
        // The token arrives while no authSuccess listener exists yet. Idling lets the plugin take
        // it in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "noteey://auth?token=early");
        shadowOf(Looper.getMainLooper()).idle();

        // Uses call rather than listen, because the reply that matters is the kept token, which
        // the new listener gets at once.
        String listener = call("addListener", "{\"eventName\":\"authSuccess\"}");
        awaitPageGets(listener, "\"token\":\"early\"");
    }

    @Test
    public void closeButtonBackdropAndPluginCloseFinishTheSheet() throws Exception {
        String finished = listen("sheetFinished");
        AuthSheetActivity byPlugin = openSheet("{\"url\":\"" + LOGIN_URL + "\"}");
        // Closing through the plugin finishes the sheet and fires sheetFinished with success true.
        call("close", "{}");
        waitFor(byPlugin::isFinishing);
        awaitPageGets(finished, "\"success\":true");

        // The close button and the backdrop each finish the sheet within the click itself, with no
        // looper step.
        for (int view : new int[] {R.id.auth_sheet_close, R.id.auth_sheet_backdrop}) {
            AuthSheetActivity sheet = openSheet("{\"url\":\"" + LOGIN_URL + "\"}");
            sheet.findViewById(view).performClick();
            assertTrue(sheet.isFinishing());
        }
    }

    @Test
    public void backGoesBackInTheSheetFirst() throws Exception {
        AuthSheetActivity sheet = openSheet("{\"url\":\"" + LOGIN_URL + "\"}");
        ShadowWebView web = shadowOf(sheetWebView(sheet));
        // While the WebView has history, back goes back once in it and the sheet stays open. Once
        // there is no history, back finishes the sheet.
        web.setCanGoBack(true);
        sheet.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(sheet.isFinishing());

        web.setCanGoBack(false);
        sheet.onBackPressed();
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void deepLinkToMainClosesTheSheet() throws Exception {
        AuthSheetActivity sheet = openSheet("{\"url\":\"" + LOGIN_URL + "\"}");
        // A new noteey-scheme intent to MainActivity finishes the open sheet.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("noteey://auth/callback")));
        assertTrue(sheet.isFinishing());
    }
}
