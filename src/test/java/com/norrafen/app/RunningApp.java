/*
 * Launches MainActivity under Robolectric, exposes its CordovaWebView and invokes plugins
 * directly, recording each callback result in a Call instead of sending it to JavaScript. Tests
 * build one RunningApp per case and read from it the results, execute's return and the last loaded
 * URL.
 */
package com.norrafen.app;

import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity launched under Robolectric, with its CordovaWebView, and plugin calls made the way
 * Cordova's PluginManager makes them for JavaScript's cordova.exec.
 */
public class RunningApp {

    public final MainActivity activity;
    public final CordovaWebView webView;

    public RunningApp() throws Exception {
        // setup() takes the activity through creation and resume, so onCreate has already called
        // loadUrl.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView cannot be reached from this class, so it is read by reflection.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    public String loadedUrl() {
        return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
    }

    /** Runs cordova.exec(ok, err, service, action, args) and records what the callback gets. */
    public Call exec(String service, String action, String rawArgs) throws Exception {
        Call call = new Call(webView);
        // valid keeps execute's return, which the tests show is false for an action the plugin
        // does not handle.
        call.valid = webView.getPluginManager().getPlugin(service).execute(action, rawArgs, call);
        return call;
    }

    public static class Call extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean valid;

        Call(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Results are kept in arrival order; a plugin that answers later adds to the list
            // after exec has returned.
            results.add(result);
        }

        /** The one message sent, as JavaScript reads it. */
        public String message() {
            if (results.size() != 1) throw new AssertionError("results: " + results.size());
            return results.get(0).getMessage();
        }
    }
}
