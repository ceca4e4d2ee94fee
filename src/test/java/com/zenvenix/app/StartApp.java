/*
 * Resolves the launcher intent, builds that activity through Robolectric's setup lifecycle and
 * prints the activity class, the URL its WebView loaded and the bridge's current state JSON. The
 * cast to MainActivity throws ClassCastException if the launcher points at another activity.
 */
package com.zenvenix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on these machines, not a test: opens the activity that the launcher intent
 * resolves to under Robolectric and prints what it loaded. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Loads the class named by the resolved component and checks that it is an Activity, so
        // the launcher's own choice is started rather than a fixed class.
        Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs onCreate, so the page and bridge exist before the shadow is read.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launched, intent).setup().get();
        ShadowWebView page = Shadows.shadowOf(activity.webView);
        MainActivity.KeyBridge bridge = (MainActivity.KeyBridge) page.getJavascriptInterface(MainActivity.BRIDGE_NAME);
        System.out.println("Launcher opened: " + launched.getName());
        System.out.println("Page loaded: " + page.getLastLoadedUrl());
        System.out.println("Bridge " + MainActivity.BRIDGE_NAME + ".stateJson(): " + bridge.stateJson());
    }
}
