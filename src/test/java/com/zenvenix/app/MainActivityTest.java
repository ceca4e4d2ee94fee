/*
 * Robolectric tests that start MainActivity through the launcher intent and drive it in two ways:
 * through KeyBridge, as the page would, and through dispatchKeyEvent, as hardware would. Results
 * are read back from the bridge's state JSON and from the last script the shadow WebView
 * evaluated. State set in one launch is visible in the next launch inside the same test, which the
 * profile-persistence test relies on.
 */
package com.zenvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher entry is not this activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity.KeyBridge bridge(MainActivity activity) {
        return (MainActivity.KeyBridge) Shadows.shadowOf(activity.webView)
                .getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    private static boolean key(MainActivity activity, int action, int keyCode, int scanCode) {
        // Repeat count is 0 and scan code is the last argument, so every synthetic event is a
        // first press.
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, 0, scanCode));
    }

    private static boolean tap(MainActivity activity, int keyCode, int scanCode) {
        // Non-short-circuit & dispatches the up even when the down was not consumed; the result is
        // true only if both were consumed.
        return key(activity, KeyEvent.ACTION_DOWN, keyCode, scanCode) & key(activity, KeyEvent.ACTION_UP, keyCode, scanCode);
    }

    private static String pageCall(MainActivity activity) {
        // Only the most recent script is kept, so each assertion sees just the latest page call.
        return Shadows.shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private static JSONObject mapping(MainActivity activity, String action) throws Exception {
        return new JSONObject(bridge(activity).stateJson()).getJSONObject("mappings").getJSONObject(action);
    }

    @Test
    public void launcherOpensMainActivityWithPageAndBridge() throws Exception {
        MainActivity activity = launch();
        String url = Shadows.shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals(MainActivity.PAGE_URL, url);
        // Strips the asset URL prefix to open the same file through AssetManager, which proves the
        // page exists in the assets.
        assertNotNull(activity.getAssets().open(url.substring("file:///android_asset/".length())));
        assertNotNull(bridge(activity));
    }

    @Test
    public void stateListsAutoFirstThenTheFiveProfiles() throws Exception {
        JSONArray profiles = new JSONObject(bridge(launch()).stateJson()).getJSONArray("profiles");
        // Order is asserted too: auto first, then the fixed profiles in this sequence.
        String[] ids = {"auto", "generic", "retevis-l71", "inrico-s200", "hi-b8", "custom"};
        assertEquals(ids.length, profiles.length());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], profiles.getJSONObject(i).getString("id"));
        }
    }

    @Test
    public void selectedProfileIsKeptAcrossRestartsAndUnknownFallsBackToAuto() throws Exception {
        // Mixed case and padding still select hi-b8, and a fresh launch reads it back as both
        // selected and active.
        bridge(launch()).selectProfile("  Hi-B8 ");
        JSONObject state = new JSONObject(bridge(launch()).stateJson());
        assertEquals("hi-b8", state.getString("selectedProfileId"));
        assertEquals("hi-b8", state.getString("activeProfileId"));

        // An unknown id resolves to auto, and selectProfile returns the resulting state.
        state = new JSONObject(bridge(launch()).selectProfile("no-such-handset"));
        assertEquals("auto", state.getString("selectedProfileId"));
    }

    @Test
    public void autoDetectsRetevisFromBuild() throws Exception {
        // With manufacturer Retevis the selection stays auto while the active profile becomes
        // retevis-l71.
        ShadowBuild.setManufacturer("Retevis");
        JSONObject state = new JSONObject(bridge(launch()).stateJson());
        assertEquals("auto", state.getString("selectedProfileId"));
        assertEquals("retevis-l71", state.getString("activeProfileId"));
    }

    @Test
    public void startLearningRejectsAnUnknownAction() {
        assertEquals("{\"ok\":false,\"error\":\"invalid_action\"}", bridge(launch()).startLearning("volume"));
    }

    @Test
    public void cancelLearningEndsLearning() throws Exception {
        MainActivity.KeyBridge bridge = bridge(launch());
        assertEquals("sos", new JSONObject(bridge.startLearning("sos")).getString("learningAction"));
        assertSame(JSONObject.NULL, new JSONObject(bridge.cancelLearning()).get("learningAction"));
    }

    @Test
    public void clearRemovesOnlyTheActiveProfilesLearnedKeys() throws Exception {
        MainActivity activity = launch();
        MainActivity.KeyBridge bridge = bridge(activity);
        // Learns F1/59 as ptt in custom and then in generic, leaving generic active when clear is
        // called.
        for (String profile : new String[]{"custom", "generic"}) {
            bridge.selectProfile(profile);
            bridge.startLearning("ptt");
            tap(activity, KeyEvent.KEYCODE_F1, 59);
        }
        JSONObject cleared = new JSONObject(bridge.clearLearnedBindings());
        assertFalse(cleared.getJSONObject("mappings").getJSONObject("ptt").getBoolean("learned"));
        JSONObject custom = new JSONObject(bridge.selectProfile("custom"));
        assertTrue(custom.getJSONObject("mappings").getJSONObject("ptt").getBoolean("learned"));
    }

    @Test
    public void learningSavesTheFirstPressedKeyOnItsReleaseAndLetsVolumeThrough() throws Exception {
        MainActivity activity = launch();
        bridge(activity).startLearning("sos");
        // Volume up is not taken while learning, so it returns false and is not learned.
        assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 115));
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 59));
        assertTrue(pageCall(activity).startsWith("onKeyState({"));
        // A second key pressed while F1 is held is consumed but not saved; F1's release on the
        // next line is what saves it.
        assertTrue(tap(activity, KeyEvent.KEYCODE_F2, 60));
        assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, 59));

        JSONObject state = new JSONObject(bridge(activity).stateJson());
        // The last page call is exactly the state after saving, with learning ended.
        assertEquals("onKeyState(" + state + ")", pageCall(activity));
        assertSame(JSONObject.NULL, state.get("learningAction"));
        JSONObject sos = state.getJSONObject("mappings").getJSONObject("sos");
        assertTrue(sos.getBoolean("learned"));
        assertEquals(KeyEvent.KEYCODE_F1, sos.getInt("keyCode"));
        assertEquals(59, sos.getInt("scanCode"));
    }

    @Test
    public void aKeyLearnedForAnotherActionIsDroppedFromTheFirst() throws Exception {
        MainActivity activity = launch();
        bridge(activity).startLearning("sos");
        tap(activity, KeyEvent.KEYCODE_F1, 59);
        bridge(activity).startLearning("nav_next");
        // Learning the same key for nav_next removes it from sos.
        tap(activity, KeyEvent.KEYCODE_F1, 59);
        assertFalse(mapping(activity, "sos").getBoolean("learned"));
        assertTrue(mapping(activity, "nav_next").getBoolean("learned"));
    }

    @Test
    public void pttKeyIsConsumedAndThePageToldPressedAndReleased() {
        MainActivity activity = launch();
        // Key code 142 with scan code 0 maps to ptt under the default profile.
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, 142, 0));
        assertEquals("onHardwareKey(\"ptt\",true)", pageCall(activity));
        assertTrue(key(activity, KeyEvent.ACTION_UP, 142, 0));
        assertEquals("onHardwareKey(\"ptt\",false)", pageCall(activity));
    }

    @Test
    public void aLearnedKeyWinsOverAnotherActionsBuiltInKey() {
        MainActivity activity = launch();
        bridge(activity).startLearning("sos");
        // After this, 142/477 is a learned sos key, so it reports sos instead of its built-in ptt
        // meaning.
        tap(activity, 142, 477);
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, 142, 477));
        assertEquals("onHardwareKey(\"sos\",true)", pageCall(activity));
    }

    @Test
    public void navigationKeysReachThePageAndUnmappedKeysPassThrough() {
        MainActivity activity = launch();
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, 133, 0));
        assertEquals("onHardwareKey(\"nav_prev\",true)", pageCall(activity));
        assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30));
        // The unmapped A key made no page call, so the last script is still the nav_prev one.
        assertEquals("onHardwareKey(\"nav_prev\",true)", pageCall(activity));
    }
}
