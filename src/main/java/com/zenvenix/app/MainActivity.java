/*
 * Hosts the bundled page in a WebView and turns hardware key events into calls into that page.
 * onCreate builds one DeviceKeyProfiles that is shared by dispatchKeyEvent and by the KeyBridge
 * the page calls, so the profile choices and learning requests the page makes change how later
 * keys are resolved. dispatchKeyEvent asks the profiles first and keyAction second, pushes what
 * results to the page through evaluateJavascript, and records every event and its consumed flag in
 * the diagnostics, which onDestroy closes.
 */
package com.zenvenix.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The app's start: a WebView with the page from the assets, and the page's bridge to the key
 * profiles.
 */
public class MainActivity extends Activity {
    static final String PAGE_URL = "file:///android_asset/index.html";
    static final String BRIDGE_NAME = "DeviceKeys";

    private DeviceKeyProfiles keyProfiles;
    private HardwareKeyDiagnostics diagnostics;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyProfiles = new DeviceKeyProfiles(this);
        diagnostics = HardwareKeyDiagnostics.attach(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is registered before loadUrl, because WebView only exposes an added
        // interface to pages loaded after the call.
        webView.addJavascriptInterface(new KeyBridge(keyProfiles), BRIDGE_NAME);
        setContentView(webView);
        webView.loadUrl(PAGE_URL);
    }

    /**
     * Learning takes every key first; otherwise a key with an action is consumed and handed to the
     * page as onHardwareKey(action, pressed), repeats consumed without being handed on again.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        DeviceKeyProfiles.CaptureResult capture = keyProfiles.captureLearningEvent(event);
        if (capture.stateChanged) {
            // Pushes the whole state after learning begins, saves or ends, so the page does not
            // have to poll stateJson.
            webView.evaluateJavascript("onKeyState(" + keyProfiles.stateJson() + ")", null);
        }
        boolean consumed = capture.consumed;
        if (!consumed) {
            String action = keyAction(event);
            consumed = action != null;
            // A held key sends one pressed=true on its first down and one pressed=false on its up;
            // auto-repeat downs are swallowed without a page call.
            if (consumed && event.getRepeatCount() == 0) {
                boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
                // JSONObject.quote makes the action a valid JS string literal; any action other
                // than ACTION_DOWN reports pressed=false.
                webView.evaluateJavascript("onHardwareKey(" + JSONObject.quote(action) + "," + pressed + ")", null);
            }
        }
        diagnostics.record(event, consumed);
        // Keys nobody claimed, such as volume keys, fall through to normal activity handling.
        return consumed || super.dispatchKeyEvent(event);
    }

    /** A learned key of any action wins over built-in keys. */
    private String keyAction(KeyEvent event) {
        // Learned bindings are checked for every action before any built-in match, so a key
        // learned for sos beats the same key's built-in ptt meaning.
        for (String action : DeviceKeyProfiles.LEARNABLE_ACTIONS) {
            if (keyProfiles.matchesLearned(action, event)) return action;
        }
        if (keyProfiles.matches(DeviceKeyProfiles.ACTION_PTT, event)) return DeviceKeyProfiles.ACTION_PTT;
        if (keyProfiles.matches(DeviceKeyProfiles.ACTION_SOS, event)) return DeviceKeyProfiles.ACTION_SOS;
        // Null here means no action, and dispatchKeyEvent then leaves the event unconsumed.
        return keyProfiles.navigationAction(event);
    }

    @Override
    protected void onDestroy() {
        diagnostics.close();
        super.onDestroy();
    }

    /**
     * What the page calls; each method returns the JSON of DeviceKeyProfiles unchanged.
     */
    public static final class KeyBridge {
        private final DeviceKeyProfiles keyProfiles;

        KeyBridge(DeviceKeyProfiles keyProfiles) {
            this.keyProfiles = keyProfiles;
        }

        @JavascriptInterface
        public String stateJson() {
            return keyProfiles.stateJson();
        }

        @JavascriptInterface
        public String selectProfile(String profileId) {
            return keyProfiles.selectProfile(profileId);
        }

        @JavascriptInterface
        public String startLearning(String action) {
            return keyProfiles.startLearning(action);
        }

        @JavascriptInterface
        public String cancelLearning() {
            return keyProfiles.cancelLearning();
        }

        @JavascriptInterface
        public String clearLearnedBindings() {
            return keyProfiles.clearLearnedBindings();
        }
    }
}
