/*
 * Decides which of five app actions a hardware key event triggers, using built-in per-handset
 * profiles plus bindings learned on the device and kept in SharedPreferences. The active profile
 * is the stored selection, or, when that is "auto", one picked from the Build manufacturer, brand
 * and model. A learned binding for an action replaces that action's built-in bindings. Learning
 * runs in two steps: startLearning names the action, then captureLearningEvent records the first
 * fresh press and saves it on the matching release. The mutating methods return the state JSON,
 * and every non-private method synchronises on the instance because they share the learning
 * fields.
 */
package com.zenvenix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceKeyProfiles {
    static final String ACTION_PTT = "ptt";
    static final String ACTION_SOS = "sos";
    static final String ACTION_NAV_PREV = "nav_prev";
    static final String ACTION_NAV_NEXT = "nav_next";
    static final String ACTION_NAV_ACTIVATE = "nav_activate";

    /**
     * Holds "selected_profile" plus learned codes under keys shaped
     * "binding.<profileId>.<action>.key" and ".scan".
     */
    private static final String PREFS_NAME = "commandtalk_device_keys";
    private static final String PREF_SELECTED_PROFILE = "selected_profile";
    /**
     * This order drives the mappings in stateJson, the duplicate sweep when saving, and which
     * learned key MainActivity checks first.
     */
    static final List<String> LEARNABLE_ACTIONS = Arrays.asList(
            ACTION_PTT,
            ACTION_SOS,
            ACTION_NAV_PREV,
            ACTION_NAV_NEXT,
            ACTION_NAV_ACTIVATE
    );

    private final SharedPreferences preferences;
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    /**
     * Non-null only while learning; it names the action the next captured key will be saved for.
     */
    private String learningAction = null;
    /**
     * Null means waiting for a press (phase "press"); non-null holds the pressed codes and waits
     * for their release.
     */
    private Binding learningCandidate = null;

    /**
     * Profiles are registered once per instance, and insertion order fixes their listing order in
     * stateJson after "auto".
     */
    DeviceKeyProfiles(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        registerProfiles();
    }

    /**
     * The "custom" profile gets no bindings, so none of its actions count as configured until a
     * key is learned for it.
     */
    private void registerProfiles() {
        Profile generic = new Profile(
                "generic",
                "Generic Android POC",
                "Uses the existing CommandTalk key mappings."
        );
        addLegacyPtt(generic);
        addLegacySos(generic);
        generic.add(ACTION_NAV_PREV, Binding.key(133));
        generic.add(ACTION_NAV_NEXT, Binding.key(134));
        generic.add(ACTION_NAV_ACTIVATE, Binding.key(138));
        profiles.put(generic.id, generic);

        Profile retevis = new Profile(
                "retevis-l71",
                "Retevis L71",
                "Retevis L71 PTT and hardware navigation."
        );
        // Profile.matches stops at the first entry that fits, so any single entry is enough; e.g.
        // an event with keyCode 142 and scanCode 0 matches through key(142) even though the pair
        // entry needs scan 477.
        retevis.add(ACTION_PTT, Binding.pair(142, 477));
        retevis.add(ACTION_PTT, Binding.pair(287, 234));
        retevis.add(ACTION_PTT, Binding.key(142));
        retevis.add(ACTION_PTT, Binding.scan(477));
        retevis.add(ACTION_PTT, Binding.key(287));
        retevis.add(ACTION_PTT, Binding.scan(234));
        retevis.add(ACTION_SOS, Binding.pair(141, 476));
        retevis.add(ACTION_SOS, Binding.pair(286, 233));
        retevis.add(ACTION_SOS, Binding.key(141));
        retevis.add(ACTION_SOS, Binding.scan(476));
        retevis.add(ACTION_SOS, Binding.key(286));
        retevis.add(ACTION_SOS, Binding.scan(233));
        retevis.add(ACTION_NAV_ACTIVATE, Binding.pair(KeyEvent.KEYCODE_DPAD_CENTER, 353));
        retevis.add(ACTION_NAV_ACTIVATE, Binding.scan(353));
        profiles.put(retevis.id, retevis);

        Profile inrico = new Profile(
                "inrico-s200",
                "Inrico S200",
                "Learn the firmware-specific side keys on the handset."
        );
        addLegacyPtt(inrico);
        addLegacySos(inrico);
        profiles.put(inrico.id, inrico);

        Profile hiB8 = new Profile(
                "hi-b8",
                "Hiroyasu HI-B8",
                "Legacy HI-B8 key mapping."
        );
        hiB8.add(ACTION_PTT, Binding.pair(261, 261));
        hiB8.add(ACTION_PTT, Binding.key(261));
        hiB8.add(ACTION_PTT, Binding.scan(261));
        hiB8.add(ACTION_SOS, Binding.pair(135, 135));
        hiB8.add(ACTION_SOS, Binding.key(135));
        hiB8.add(ACTION_SOS, Binding.scan(135));
        hiB8.add(ACTION_NAV_PREV, Binding.key(133));
        hiB8.add(ACTION_NAV_NEXT, Binding.key(134));
        hiB8.add(ACTION_NAV_ACTIVATE, Binding.key(138));
        profiles.put(hiB8.id, hiB8);

        profiles.put("custom", new Profile(
                "custom",
                "Custom handset",
                "Learn each hardware button on this device."
        ));
    }

    /**
     * An event counts as PTT here if its key code is in the first set or its scan code is in the
     * second, since key() and scan() leave the other code as a wildcard.
     */
    private void addLegacyPtt(Profile profile) {
        for (int keyCode : new int[]{142, 287, 261}) {
            profile.add(ACTION_PTT, Binding.key(keyCode));
        }
        for (int scanCode : new int[]{477, 234, 261}) {
            profile.add(ACTION_PTT, Binding.scan(scanCode));
        }
    }

    private void addLegacySos(Profile profile) {
        for (int keyCode : new int[]{141, 286, 135}) {
            profile.add(ACTION_SOS, Binding.key(keyCode));
        }
        for (int scanCode : new int[]{476, 233, 135}) {
            profile.add(ACTION_SOS, Binding.scan(scanCode));
        }
    }

    /**
     * A learned binding is final: if one exists and the event does not fit it, this returns false
     * even when a built-in binding would match. It also returns false for a null event or an
     * action outside LEARNABLE_ACTIONS.
     */
    synchronized boolean matches(String action, KeyEvent event) {
        if (event == null || !LEARNABLE_ACTIONS.contains(action)) {
            return false;
        }
        Binding learned = getLearnedBinding(activeProfileId(), action);
        if (learned != null) {
            return learned.matches(event.getKeyCode(), event.getScanCode());
        }
        Profile profile = profiles.get(activeProfileId());
        return profile != null && profile.matches(action, event.getKeyCode(), event.getScanCode());
    }

    /**
     * Unlike matches, this never falls back to the profile's built-in bindings.
     */
    synchronized boolean matchesLearned(String action, KeyEvent event) {
        if (event == null || !LEARNABLE_ACTIONS.contains(action)) {
            return false;
        }
        Binding learned = getLearnedBinding(activeProfileId(), action);
        return learned != null && learned.matches(event.getKeyCode(), event.getScanCode());
    }

    /**
     * The check order sets priority when an event fits more than one navigation action; null means
     * none fits.
     */
    synchronized String navigationAction(KeyEvent event) {
        if (matches(ACTION_NAV_PREV, event)) return ACTION_NAV_PREV;
        if (matches(ACTION_NAV_NEXT, event)) return ACTION_NAV_NEXT;
        if (matches(ACTION_NAV_ACTIVATE, event)) return ACTION_NAV_ACTIVATE;
        return null;
    }

    /**
     * Returns notConsumed when not learning, so the caller handles the event normally. While
     * learning, every event except the protected system keys is consumed, so learning keys do not
     * reach the rest of the app.
     */
    synchronized CaptureResult captureLearningEvent(KeyEvent event) {
        if (learningAction == null || event == null) return CaptureResult.notConsumed();
        if (isProtectedSystemKey(event.getKeyCode())) return CaptureResult.notConsumed();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first non-repeating press becomes the candidate; auto-repeats and presses
            // of other keys are swallowed without changing state.
            if (event.getRepeatCount() == 0 && learningCandidate == null) {
                learningCandidate = Binding.pair(event.getKeyCode(), event.getScanCode());
                return new CaptureResult(true, true);
            }
            return new CaptureResult(true, false);
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            // The release must carry both codes of the press; e.g. pressing 142/477 and releasing
            // 142/477 saves, while releasing another key is swallowed and keeps the candidate.
            if (learningCandidate != null
                    && learningCandidate.matchesExact(event.getKeyCode(), event.getScanCode())) {
                // Saved under whichever profile is active at release time.
                saveLearnedBinding(activeProfileId(), learningAction, learningCandidate);
                learningAction = null;
                learningCandidate = null;
                return new CaptureResult(true, true);
            }
            return new CaptureResult(true, false);
        }

        // Any other action type is consumed without changing state.
        return new CaptureResult(true, false);
    }

    /**
     * Unknown ids are stored as "auto". Learning is cancelled so a pending capture cannot finish
     * under the newly selected profile.
     */
    synchronized String selectProfile(String profileId) {
        String normalised = normaliseProfileId(profileId);
        preferences.edit().putString(PREF_SELECTED_PROFILE, normalised).apply();
        cancelLearning();
        return stateJson();
    }

    /**
     * An invalid action returns the error JSON and leaves any learning already in progress
     * untouched.
     */
    synchronized String startLearning(String action) {
        if (!LEARNABLE_ACTIONS.contains(action)) return errorJson("invalid_action");
        learningAction = action;
        learningCandidate = null;
        return stateJson();
    }

    synchronized String cancelLearning() {
        learningAction = null;
        learningCandidate = null;
        return stateJson();
    }

    synchronized String clearLearnedBindings() {
        // With an empty action the prefix is "binding.<profileId>.", so only the active profile's
        // learned keys are removed.
        String prefix = bindingPrefix(activeProfileId(), "");
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix)) editor.remove(key);
        }
        editor.apply();
        learningAction = null;
        learningCandidate = null;
        return stateJson();
    }

    /**
     * Any exception while building the object yields the "state_error" JSON instead of throwing.
     */
    synchronized String stateJson() {
        try {
            JSONObject state = new JSONObject();
            state.put("ok", true);
            state.put("selectedProfileId", selectedProfileId());
            state.put("activeProfileId", activeProfileId());
            state.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
            state.put("model", Build.MODEL == null ? "" : Build.MODEL);
            state.put("learningAction", learningAction == null ? JSONObject.NULL : learningAction);
            // Reports "press" whenever no candidate is held, including when learning is off.
            state.put("learningPhase", learningCandidate == null ? "press" : "release");

            JSONArray profileArray = new JSONArray();
            // "auto" is not in the profile map, so it is added here as the first entry.
            profileArray.put(profileJson("auto", "Automatic", "Detects the handset model and keeps existing mappings."));
            for (Profile profile : profiles.values()) {
                profileArray.put(profileJson(profile.id, profile.label, profile.description));
            }
            state.put("profiles", profileArray);

            JSONObject mappings = new JSONObject();
            for (String action : LEARNABLE_ACTIONS) {
                Binding learned = getLearnedBinding(activeProfileId(), action);
                JSONObject mapping = new JSONObject();
                mapping.put("learned", learned != null);
                // For "custom" this stays false until something is learned, because that profile
                // has no built-in bindings.
                mapping.put("configured", learned != null || hasBuiltInBinding(activeProfileId(), action));
                if (learned != null) {
                    mapping.put("keyCode", learned.keyCode);
                    mapping.put("scanCode", learned.scanCode);
                }
                mappings.put(action, mapping);
            }
            state.put("mappings", mappings);
            return state.toString();
        } catch (Exception e) {
            return errorJson("state_error");
        }
    }

    private JSONObject profileJson(String id, String label, String description) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("label", label);
        json.put("description", description);
        return json;
    }

    private String selectedProfileId() {
        // The stored value is normalised again, so an id that is no longer registered reads back
        // as "auto".
        return normaliseProfileId(preferences.getString(PREF_SELECTED_PROFILE, "auto"));
    }

    private String activeProfileId() {
        String selected = selectedProfileId();
        return "auto".equals(selected) ? detectedProfileId() : selected;
    }

    /**
     * Tests the lowercased "manufacturer brand model" string for substrings in a fixed order, and
     * the first hit wins; e.g. with all three fields null the identity is two spaces, nothing
     * matches, and "generic" is returned.
     */
    private String detectedProfileId() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String identity = (manufacturer + " " + brand + " " + model).toLowerCase(Locale.ROOT);

        if (identity.contains("retevis") || identity.contains("l71")) return "retevis-l71";
        if (identity.contains("inrico") || identity.contains("s200")) return "inrico-s200";
        if (identity.contains("hi-b8") || identity.contains("hi_b8") || identity.contains("hi b8")) return "hi-b8";
        return "generic";
    }

    private String normaliseProfileId(String profileId) {
        // Trims and lowercases, so " Custom " becomes "custom"; null, empty or unregistered ids
        // become "auto".
        String normalised = profileId == null ? "" : profileId.trim().toLowerCase(Locale.ROOT);
        return "auto".equals(normalised) || profiles.containsKey(normalised) ? normalised : "auto";
    }

    private boolean hasBuiltInBinding(String profileId, String action) {
        Profile profile = profiles.get(profileId);
        return profile != null && profile.has(action);
    }

    private Binding getLearnedBinding(String profileId, String action) {
        String prefix = bindingPrefix(profileId, action);
        // Both codes must be stored; with either one missing no learned binding exists, so the 0
        // defaults below are never returned.
        if (!preferences.contains(prefix + ".key") || !preferences.contains(prefix + ".scan")) return null;
        return Binding.pair(
                preferences.getInt(prefix + ".key", 0),
                preferences.getInt(prefix + ".scan", 0)
        );
    }

    /**
     * Removing clashes and writing the new codes share one editor and one apply, so both changes
     * are committed together.
     */
    private void saveLearnedBinding(String profileId, String action, Binding binding) {
        String prefix = bindingPrefix(profileId, action);
        SharedPreferences.Editor editor = preferences.edit();
        // A physical key can only be learned for one action; drop it from any other action.
        for (String otherAction : LEARNABLE_ACTIONS) {
            if (otherAction.equals(action)) continue;
            Binding other = getLearnedBinding(profileId, otherAction);
            // Exact comparison is used, so only a stored binding with both the same key and scan
            // code is dropped.
            if (other != null && other.matchesExact(binding.keyCode, binding.scanCode)) {
                String otherPrefix = bindingPrefix(profileId, otherAction);
                editor.remove(otherPrefix + ".key").remove(otherPrefix + ".scan");
            }
        }
        editor.putInt(prefix + ".key", binding.keyCode)
                .putInt(prefix + ".scan", binding.scanCode)
                .apply();
    }

    private String bindingPrefix(String profileId, String action) {
        return "binding." + profileId + "." + action;
    }

    private String errorJson(String error) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(error) + "}";
    }

    /**
     * These keys are never captured during learning; their events pass through to the caller.
     */
    private boolean isProtectedSystemKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_UNKNOWN
                || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_APP_SWITCH
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    /**
     * Holds a named set of built-in bindings, each action mapping to a list kept in insertion
     * order.
     */
    private static final class Profile {
        final String id;
        final String label;
        final String description;
        final Map<String, List<Binding>> bindings = new LinkedHashMap<>();

        Profile(String id, String label, String description) {
            this.id = id;
            this.label = label;
            this.description = description;
        }

        /**
         * Creates an action's list on first use; adding the same binding twice keeps both entries.
         */
        void add(String action, Binding binding) {
            List<Binding> actionBindings = bindings.get(action);
            if (actionBindings == null) {
                actionBindings = new ArrayList<>();
                bindings.put(action, actionBindings);
            }
            actionBindings.add(binding);
        }

        boolean has(String action) {
            List<Binding> actionBindings = bindings.get(action);
            return actionBindings != null && !actionBindings.isEmpty();
        }

        boolean matches(String action, int keyCode, int scanCode) {
            List<Binding> actionBindings = bindings.get(action);
            if (actionBindings == null) return false;
            for (Binding binding : actionBindings) {
                if (binding.matches(keyCode, scanCode)) return true;
            }
            return false;
        }
    }

    /**
     * One key identity; a code of -1 set by key() or scan() is ignored when matching.
     */
    private static final class Binding {
        final int keyCode;
        final int scanCode;

        private Binding(int keyCode, int scanCode) {
            this.keyCode = keyCode;
            this.scanCode = scanCode;
        }

        static Binding pair(int keyCode, int scanCode) {
            return new Binding(keyCode, scanCode);
        }

        // A negative code acts as a wildcard in matches().
        static Binding key(int keyCode) {
            return new Binding(keyCode, -1);
        }

        static Binding scan(int scanCode) {
            return new Binding(-1, scanCode);
        }

        /**
         * key(142) matches (142, 999); scan(477) matches (10, 477); pair(142, 477) does not match
         * (142, 0).
         */
        boolean matches(int eventKeyCode, int eventScanCode) {
            return (keyCode < 0 || keyCode == eventKeyCode)
                    && (scanCode < 0 || scanCode == eventScanCode);
        }

        /**
         * Ignores wildcards, so it compares learned pairs code for code.
         */
        boolean matchesExact(int eventKeyCode, int eventScanCode) {
            return keyCode == eventKeyCode && scanCode == eventScanCode;
        }
    }

    /**
     * consumed tells the caller to swallow the event; stateChanged tells it the state JSON has
     * changed, either by a phase move or by a save.
     */
    static final class CaptureResult {
        final boolean consumed;
        final boolean stateChanged;

        CaptureResult(boolean consumed, boolean stateChanged) {
            this.consumed = consumed;
            this.stateChanged = stateChanged;
        }

        static CaptureResult notConsumed() {
            return new CaptureResult(false, false);
        }
    }
}
