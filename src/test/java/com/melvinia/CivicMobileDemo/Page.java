/*
 * Starts MainActivity under Robolectric and plays the cordova.js side of the prompt bridge. It
 * sends gap_init to get the bridge secret, calls plugins straight on the PluginManager, and polls
 * the queued replies with gap_poll and that secret. Fields initialise in declaration order, so the
 * web view and plugin manager exist before the secret is fetched.
 */
package com.melvinia.CivicMobileDemo;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;

/**
 * MainActivity started by Robolectric, and the side of its page: opens Cordova's bridge as
 * cordova.js does, calls plugins through the PluginManager and reads the messages the page gets.
 */
public class Page {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final WebView webView = activity.findViewById(100);
    public final PluginManager pluginManager =
            ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager();
    private final String secret = prompt("", "gap_init:0");

    private String prompt(String message, String defaultValue) {
        // The confirm callback does nothing; only the string result that the chrome client's
        // onJsPrompt sets is read back.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, webView.getUrl(), message, defaultValue, result);
        return result.getStringResult();
    }

    /** Calls a plugin as the bridge does and returns what the page has been sent since. */
    public String exec(String service, String action, String callbackId, String jsonArgs) {
        pluginManager.exec(service, action, callbackId, jsonArgs);
        return messages();
    }

    /** The messages waiting for the page, as cordova.js polls them. */
    public String messages() {
        // Each poll sends the secret that gap_init returned, so polling only works after the
        // secret field is set.
        return prompt("", "gap_poll:" + secret);
    }
}
