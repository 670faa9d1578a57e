/*
 * Keeps synced playlist manifests in a per-credential offline store and serves playback from that
 * store's active manifest, using local blob files in place of remote media. store picks or creates
 * the single current OfflineStore from manifest credentials or saved preferences. gate offers each
 * synced manifest to it and rewrites the response's playback fields from whichever manifest is
 * active. restored parses the active manifest through the context's own parsePlayerResponse and
 * keeps the last result, and the item, template, file and telemetry helpers build on restored or
 * store.
 */
package com.altevel.player;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineBridge {
    /**
     * Set on a thread only while restored runs the parser, so gate returns responses unchanged
     * during that call.
     */
    private static final ThreadLocal<Boolean> RESTORING = new ThreadLocal<>();
    /**
     * Parsed responses keyed by owner and active manifest id. restored keeps at most one entry,
     * and switching stores empties the map.
     */
    private static final Map<String, PlayerResponse> decoded = new HashMap<>();
    /**
     * Store for the latest credentials, replaced whenever the owner or token changes.
     */
    private static OfflineStore current;
    /**
     * Application context captured by store and read by upstream; it stays null until store has
     * run once.
     */
    private static Context application;

    /**
     * Manifest credentials win over saved preferences, and an empty endpoint falls back to the
     * saved one or a default. With neither a token nor a recovery credential the result is null.
     * The owner key prefers recovery over token, so a new token under the same recovery credential
     * keeps the same directory but still builds a new store.
     */
    static synchronized OfflineStore store(Context context, String endpoint, JSONObject manifest) throws Exception {
        application = context.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("autumn", Context.MODE_PRIVATE);
        String token = manifest == null ? "" : manifest.optString("deviceToken", "");
        JSONObject pairing = manifest == null ? null : manifest.optJSONObject("pairing");
        String recovery = pairing == null ? "" : pairing.optString("recoveryCredential", "");
        if (token.isEmpty()) token = preferences.getString("token", "");
        if (recovery.isEmpty()) recovery = preferences.getString("recovery", "");
        if (endpoint == null || endpoint.isEmpty()) endpoint = preferences.getString("endpoint", "https://api.display-vendor.example");
        if (token.isEmpty() && recovery.isEmpty()) return null;
        String secret = recovery.isEmpty() ? token : recovery;
        String owner = OfflineStore.sha((endpoint + "\n" + secret).getBytes("UTF-8"));
        if (current != null && current.owner.equals(owner) && current.token.equals(token)) return current;
        if (current != null) current.desired = "";
        current = new OfflineStore(new File(context.getFilesDir(), "offline-playlists/" + owner), owner, endpoint, token);
        // Cached parses belong to the previous store, so they are dropped.
        synchronized (decoded) {
            decoded.clear();
        }
        return current;
    }

    static synchronized OfflineStore store(Context context) throws Exception {
        return store(context, null, null);
    }

    public static JSONObject gate(Context context, String endpoint, JSONObject response) {
        if (Boolean.TRUE.equals(RESTORING.get())) return response;
        try {
            OfflineStore offline = store(context, endpoint, response);
            if (offline == null) return response;
            JSONObject manifest = response.optJSONObject("manifest");
            if (manifest == null) manifest = response;
            // Responses with neither a playlist nor a template are returned untouched and never
            // offered to the store.
            if (!manifest.has("playlist") && !manifest.has("template")) return response;

            // Fields missing from the sync are filled from the previously stored manifest.
            JSONObject merged = new JSONObject();
            for (String key : new String[] {"playlist", "template", "orientation", "activeSchedule", "screensaver", "rendererExperiment"}) {
                if (manifest.has(key)) merged.put(key, manifest.get(key));
            }
            JSONObject previous = offline.restore();
            // The sync must always carry a playlist: the stored one, or an empty list.
            if (!merged.has("playlist")) {
                merged.put("playlist", previous == null
                        ? new JSONObject().put("items", new JSONArray())
                        : previous.getJSONObject("manifest").opt("playlist"));
            }
            // Only these four keys are taken from the prior manifest, and only when the sync lacks
            // them. Orientation is never carried over.
            if (previous != null) {
                JSONObject prior = previous.getJSONObject("manifest");
                for (String key : new String[] {"template", "activeSchedule", "screensaver", "rendererExperiment"}) {
                    if (!merged.has(key) && prior.has(key)) merged.put(key, prior.get(key));
                }
            }
            try { offline.offer(merged); } catch (Exception activationError) {
                // A rejected offer is recorded on the store; playback continues
                // with the currently active manifest.
                offline.status = "ERROR";
                offline.error = OfflineStore.safeError(activationError);
            }
            // The response reflects the active manifest, which is still the prior one if the offer
            // was rejected. With none active, an empty playlist and a null template are used.
            JSONObject active = offline.manifest();
            return mergePlayback(response, active == null
                    ? new JSONObject().put("playlist", new JSONObject().put("items", new JSONArray())).put("template", JSONObject.NULL)
                    : active);
        } catch (Exception error) {
            // On any other failure the active manifest is looked up once more. If even this
            // fallback merge throws, the caller gets IllegalStateException.
            JSONObject active = null;
            try {
                OfflineStore offline = store(context, endpoint, response);
                if (offline != null) active = offline.manifest();
            } catch (Exception ignored) {}
            try {
                return mergePlayback(response, active == null
                        ? new JSONObject().put("playlist", new JSONObject().put("items", new JSONArray())).put("template", JSONObject.NULL) : active);
            } catch (Exception fallback) {
                throw new IllegalStateException("OFFLINE_MANIFEST_REJECTED");
            }
        }
    }

    /**
     * Edits the result of OfflineStore.copy rather than response itself, writing into its nested
     * manifest when there is one and into the top level otherwise. Orientation is not in the key
     * list, so it stays as the response had it.
     */
    static JSONObject mergePlayback(JSONObject response, JSONObject offlineManifest) throws Exception {
        JSONObject merged = OfflineStore.copy(response);
        JSONObject manifest = merged.optJSONObject("manifest");
        if (manifest == null) manifest = merged;
        // Playback fields are replaced as a whole from the offline manifest;
        // fields it lacks are removed rather than kept from the response.
        for (String key : new String[] {"playlist", "template", "activeSchedule", "screensaver", "rendererExperiment"}) {
            manifest.remove(key);
            if (offlineManifest.has(key)) manifest.put(key, offlineManifest.get(key));
        }
        return merged;
    }

    /**
     * Returns the cached parse when owner and active id match. Otherwise it calls
     * parsePlayerResponse by reflection on the context's runtime class, passing the store's base
     * and the manifest wrapped as {"manifest": ...}. A class that does not itself declare that
     * method throws NoSuchMethodException.
     */
    static PlayerResponse restored(Context context) throws Exception {
        OfflineStore offline = store(context);
        if (offline == null) return null;
        JSONObject manifest = offline.manifest();
        if (manifest == null) return null;
        String key = offline.owner + ":" + offline.active.getString("id");
        synchronized (decoded) {
            if (decoded.containsKey(key)) return decoded.get(key);
        }
        Method parser = context.getClass().getDeclaredMethod("parsePlayerResponse",
                String.class, JSONObject.class);
        parser.setAccessible(true);
        // Set before invoking so that any gate call made on this thread during parsing returns its
        // input. The finally block clears it even if parsing throws.
        RESTORING.set(true);
        try {
            PlayerResponse response = (PlayerResponse) parser.invoke(context, offline.base,
                    new JSONObject().put("manifest", manifest));
            synchronized (decoded) {
                // Clearing before the put keeps only the newest parse.
                decoded.clear();
                decoded.put(key, response);
            }
            return response;
        } finally {
            RESTORING.remove();
        }
    }

    /**
     * hasSnapshot, savedItems and savedTemplate all rely on restored, and an exception there means
     * no snapshot, an empty item list or no template.
     */
    public static boolean hasSnapshot(Context context) {
        try { return restored(context) != null; } catch (Exception ignored) { return false; }
    }

    public static List<PlaylistItem> savedItems(Context context) {
        try {
            PlayerResponse restored = restored(context);
            return restored == null ? Collections.<PlaylistItem>emptyList() : restored.getItems();
        } catch (Exception ignored) { return Collections.emptyList(); }
    }

    public static DisplayTemplate savedTemplate(Context context) {
        try {
            PlayerResponse restored = restored(context);
            return restored == null ? null : restored.getTemplate();
        } catch (Exception ignored) { return null; }
    }

    /**
     * Non-file URLs return null. A file URL that fails the checks in localFile throws
     * INVALID_OFFLINE_FILE instead of returning null. A file that passes comes back as its
     * canonical file URI.
     */
    public static String localUrl(Context context, String ignoredEndpoint, String url) {
        if (url == null || !url.startsWith("file:")) return null;
        File file = localFile(context, url);
        if (file == null) throw new IllegalArgumentException("INVALID_OFFLINE_FILE");
        return file.toURI().toString();
    }

    static File localFile(Context context, String url) {
        if (url == null || !url.startsWith("file:")) return null;
        try {
            OfflineStore offline = store(context);
            if (offline == null) return null;
            // Canonicalizing resolves '..' segments and symbolic links before the parent check, so
            // the file must sit directly in the store root and nested subfolders fail.
            File file = new File(new URI(url)).getCanonicalFile();
            // Names must be exactly 64 lowercase hex characters plus .blob, such as 64 'a'
            // characters then .blob. Uppercase hex, another extension or any exception, including
            // a malformed URI, gives null.
            if (!file.getParentFile().equals(offline.root.getCanonicalFile())
                    || !file.getName().matches("[a-f0-9]{64}\\.blob") || !file.isFile()) return null;
            return file;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Template, role and token are ignored, and only a verified local blob is returned.
     */
    public static File cachedFile(Context context, DisplayTemplate ignored, String ignoredRole, String url) {
        return localFile(context, url);
    }

    /**
     * Same check as cachedFile: nothing is fetched, so an unverified URL gives null.
     */
    public static File ensureFile(Context context, DisplayTemplate ignored, String ignoredRole, String url, String ignoredToken) {
        return localFile(context, url);
    }

    /**
     * Before any store call there is no application context, so the upstream factory is used as
     * given. Otherwise upstream is wrapped in DefaultDataSource.Factory, which reads file, asset
     * and content URIs itself and passes other schemes to upstreamFactory.
     */
    public static CacheDataSource.Factory upstream(CacheDataSource.Factory cacheFactory, DataSource.Factory upstreamFactory) {
        Context context = application;
        if (context == null) return cacheFactory.setUpstreamDataSourceFactory(upstreamFactory);
        return cacheFactory
                // Data read from upstream is not written into the Media3 cache.
                .setCacheWriteDataSinkFactory(null)
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(context, upstreamFactory));
    }

    /**
     * Copies every store telemetry field into the result, then adds whether the item's URL
     * resolves to a verified local blob. With no store the object is empty, and an exception
     * partway through returns the fields gathered so far.
     */
    public static JSONObject cache(Context context, PlaylistItem item) {
        JSONObject result = new JSONObject();
        try {
            OfflineStore offline = store(context);
            if (offline == null) return result;
            JSONObject telemetry = offline.telemetry();
            Iterator<String> iterator = telemetry.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                result.put(key, telemetry.get(key));
            }
            result.put("currentContentStatus", item != null && localFile(context, item.getUrl()) != null
                    ? "COMPLETE_VERIFIED_FILE" : "NOT_VERIFIED");
        } catch (Exception ignored) {}
        return result;
    }
}
