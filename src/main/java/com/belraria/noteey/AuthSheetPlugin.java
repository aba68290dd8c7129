/*
 * Capacitor plugin AuthSheet. Its open method starts AuthSheetActivity with the url and an
 * optional closeText extra, and its close method finishes the sheet. The activity reports back
 * through the static notifyAuthSuccess and notifyClosed, which emit authSuccess with the token and
 * sheetFinished. Both static calls go through the instance saved in load and do nothing before the
 * plugin is loaded.
 */
package com.belraria.noteey;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that presents {@link AuthSheetActivity} as an in-app login sheet.
 *
 * Events: authSuccess、sheetFinished
 */
@CapacitorPlugin(name = "AuthSheet")
public class AuthSheetPlugin extends Plugin {

    /**
     * Last loaded plugin instance; the sheet reaches JavaScript only through it.
     */
    private static AuthSheetPlugin instance;

    public static void notifyClosed() {
        if (instance != null) {
            instance.notifyListeners("sheetFinished", null);
        }
    }

    public static void notifyAuthSuccess(String token) {
        final AuthSheetPlugin plugin = instance;
        if (plugin == null || token == null || token.isEmpty()) {
            return;
        }
        final JSObject ret = new JSObject();
        ret.put("token", token);
        // 傳 true：沒 listener 時先保留事件，等 JS 加入 listener 後再送出
        Runnable emit = () -> plugin.notifyListeners("authSuccess", ret, true);
        // Events are emitted on the UI thread when an activity exists, otherwise on the calling
        // thread.
        if (plugin.getActivity() != null) {
            plugin.getActivity().runOnUiThread(emit);
        } else {
            emit.run();
        }
    }

    @Override
    public void load() {
        instance = this;
    }

    /**
     * Resolves as soon as the activity is started. The sign-in result arrives later as events, not
     * through this call.
     */
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Must provide a URL to open");
            return;
        }
        if (getActivity() == null) {
            call.reject("Activity not ready");
            return;
        }
        String closeText = call.getString("closeText");
        getActivity()
                .runOnUiThread(
                        () -> {
                            Intent intent = new Intent(getContext(), AuthSheetActivity.class);
                            intent.putExtra("url", url);
                            if (closeText != null && !closeText.isEmpty()) {
                                intent.putExtra("closeText", closeText);
                            }
                            getActivity().startActivity(intent);
                            call.resolve();
                        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        // Without an activity the sheet is closed directly, since closeIfOpen needs only the
        // static reference.
        if (getActivity() == null) {
            AuthSheetActivity.closeIfOpen();
            call.resolve();
            return;
        }
        getActivity()
                .runOnUiThread(
                        () -> {
                            AuthSheetActivity.closeIfOpen();
                            call.resolve();
                        });
    }
}
