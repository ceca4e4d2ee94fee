package com.zenvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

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
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity.KeyBridge bridge(MainActivity activity) {
        return (MainActivity.KeyBridge) Shadows.shadowOf(activity.webView)
                .getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    @Test
    public void launcherOpensMainActivityWithPageAndBridge() throws Exception {
        MainActivity activity = launch();
        String url = Shadows.shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals(MainActivity.PAGE_URL, url);
        assertNotNull(bridge(activity));
    }

    @Test
    public void stateListsAutoFirstThenTheFiveProfiles() throws Exception {
        JSONArray profiles = new JSONObject(bridge(launch()).stateJson()).getJSONArray("profiles");
        String[] ids = {"auto", "generic", "retevis-l71", "inrico-s200", "hi-b8", "custom"};
        assertEquals(ids.length, profiles.length());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], profiles.getJSONObject(i).getString("id"));
        }
    }

    @Test
    public void selectedProfileIsKeptAcrossRestartsAndUnknownFallsBackToAuto() throws Exception {
        bridge(launch()).selectProfile("  Hi-B8 ");
        JSONObject state = new JSONObject(bridge(launch()).stateJson());
        assertEquals("hi-b8", state.getString("selectedProfileId"));
        assertEquals("hi-b8", state.getString("activeProfileId"));

        state = new JSONObject(bridge(launch()).selectProfile("no-such-handset"));
        assertEquals("auto", state.getString("selectedProfileId"));
    }

    @Test
    public void autoDetectsRetevisFromBuild() throws Exception {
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
        context.getSharedPreferences("commandtalk_device_keys", Context.MODE_PRIVATE).edit()
                .putInt("binding.generic.ptt.key", 142).putInt("binding.generic.ptt.scan", 477)
                .putInt("binding.custom.ptt.key", 29).putInt("binding.custom.ptt.scan", 30)
                .apply();
        MainActivity.KeyBridge bridge = bridge(launch());
        JSONObject cleared = new JSONObject(bridge.clearLearnedBindings());
        assertFalse(cleared.getJSONObject("mappings").getJSONObject("ptt").getBoolean("learned"));
        JSONObject custom = new JSONObject(bridge.selectProfile("custom"));
        assertTrue(custom.getJSONObject("mappings").getJSONObject("ptt").getBoolean("learned"));
    }
}
