// Stand-in for Firebase Remote Config (its backend can't be had here): the backend is the JSON
// object in the file named by the system property "firebase.remoteconfig.file".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final String BACKEND_FILE_PROPERTY = "firebase.remoteconfig.file";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are only stored, so the fetch interval never throttles fetchAndActivate as
        // it does in the real service.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * Reads the backend file and activates it; the result is true when the values changed.
     */
    public Task<Boolean> fetchAndActivate() {
        // This runs on the calling thread, so the task is already done on return, unlike the real,
        // network-bound fetch.
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        try {
            String file = System.getProperty(BACKEND_FILE_PROPERTY);
            if (file == null) {
                throw new IllegalStateException("no Remote Config backend: " + BACKEND_FILE_PROPERTY + " is not set");
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, json.getString(key));
            }
            boolean changed = !fetched.equals(active);
            active = fetched;
            source.setResult(changed);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
