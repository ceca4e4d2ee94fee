package com.zenvenix.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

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
        webView.addJavascriptInterface(new KeyBridge(keyProfiles), BRIDGE_NAME);
        setContentView(webView);
        webView.loadUrl(PAGE_URL);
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
