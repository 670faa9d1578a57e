/*
 * Keeps a verified on-disk copy of a player's playlist media under one directory so playback can
 * continue offline. offer() hashes selected manifest fields into an id and, when the active
 * snapshot does not match, hands stage() to a single daemon worker thread. stage() gathers asset
 * URLs, downloads or reuses each blob, verifies every file and commits a numbered JSON snapshot
 * that becomes active. restore() lazily loads the newest valid snapshot for this owner, manifest()
 * returns its manifest with asset URLs replaced by local file URIs, and telemetry() reports
 * progress. The volatile fields carry state between the worker and callers, and a newer desired id
 * makes a running download stop with SUPERSEDED.
 */
package com.altevel.player;

import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineStore {
    /**
     * Largest budget the constructor accepts, 750 MiB (786,432,000 bytes).
     */
    static final long BUDGET = 750L * 1024 * 1024;
    /**
     * Free space to leave on the volume; streaming stops once usable space drops below it.
     */
    static final long RESERVE = 32L * 1024 * 1024;
    /**
     * One thread, so stages never overlap; the daemon flag keeps it from holding the process open.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AutumnOfflineDownload");
        thread.setDaemon(true);
        return thread;
    });

    final File root;
    final String owner, base, token;
    final long budget, reserve;
    /**
     * Set by the first restore() so later calls return active without reading the disk; manifest()
     * clears it to force a rescan.
     */
    private boolean restored;
    volatile JSONObject active;
    /**
     * desired is the id from the latest offer; downloading is the id of the running stage, or
     * empty when idle.
     */
    volatile String status = "EMPTY", error = "", desired = "", downloading = "";
    volatile int readyCount, totalCount;
    /**
     * Elapsed-realtime instant before which offer() will not start another download after a
     * failure; 0 means no wait.
     */
    volatile long retryAt;
    /**
     * Highest snapshot number seen, so each new snapshot name sorts after every existing one.
     */
    private long sequence;

    OfflineStore(File root, String owner, String base, String token) throws Exception {
        this(root, owner, base, token, BUDGET, RESERVE);
    }

    OfflineStore(File root, String owner, String base, String token, long budget, long reserve) throws Exception {
        // Budget must lie in (0, BUDGET]; a zero reserve is allowed.
        if (budget <= 0 || budget > BUDGET || reserve < 0) {
            throw new IllegalArgumentException("INVALID_STORAGE_LIMIT");
        }
        this.budget = budget;
        this.reserve = reserve;
        this.root = root;
        this.owner = owner;
        this.base = base;
        this.token = token;
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("STORAGE_UNAVAILABLE");
        }
    }

    /**
     * Lowercase hex SHA-256 of 64 characters; masking with 0xff stops negative bytes from
     * sign-extending.
     */
    static String sha(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder result = new StringBuilder();
        for (byte value : digest) {
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Hashes in 64 KiB chunks so a large blob is never held in memory.
     */
    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(file)) {
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * The 4 MiB cap matches stage()'s snapshot limit, so any snapshot it writes can be read back.
     */
    static byte[] read(File file) throws Exception {
        if (file.length() > 4 * 1024 * 1024) {
            throw new IOException("SNAPSHOT_TOO_LARGE");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
        }
        return output.toByteArray();
    }

    /**
     * Deep copy by serializing and parsing, so later changes by the caller do not reach stored
     * data.
     */
    static JSONObject copy(JSONObject value) throws JSONException {
        return new JSONObject(value.toString());
    }

    // Only store-managed names are accepted, and they must resolve directly inside root.
    File child(String name) throws Exception {
        // Blobs are named by a 64-hex hash, snapshots by a 20-digit zero-padded number, and
        // temporary files by a UUID. The canonical-parent check also rejects a matching name that
        // is a symbolic link pointing outside root.
        if (!name.matches("[a-f0-9]{64}\\.blob|[0-9]{20}\\.snapshot|[a-f0-9-]+\\.part")) {
            throw new IOException("INVALID_STORAGE_NAME");
        }
        File candidate = new File(root, name);
        if (!candidate.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) {
            throw new IOException("INVALID_STORAGE_PATH");
        }
        return candidate;
    }

    // Newest snapshot first.
    List<File> snapshots() {
        File[] files = root.listFiles();
        List<File> result = new ArrayList<>();
        if (files != null) for (File file : files) if (file.getName().matches("[0-9]{20}\\.snapshot")) result.add(file);
        // Zero padding makes string order equal numeric order, so a descending name sort puts the
        // newest snapshot first.
        Collections.sort(result, new Comparator<File>() {
            @Override public int compare(File left, File right) { return right.getName().compareTo(left.getName()); }
        });
        return result;
    }

    synchronized JSONObject restore() {
        if (restored) return active;
        restored = true;
        for (File file : snapshots()) try {
            // The list is newest first, so the first file read already sets sequence to the
            // highest number on disk, even if that file proves corrupt or belongs to another
            // owner.
            sequence = Math.max(sequence, Long.parseLong(file.getName().substring(0, 20)));
            JSONObject candidate = new JSONObject(new String(read(file), "UTF-8"));
            // Another owner's snapshot is skipped without recording an error.
            if (!owner.equals(candidate.getString("owner"))) continue;
            // Each file is fully rehashed; the first snapshot that passes wins, and a failing one
            // records an error before an older one is tried.
            if (valid(candidate, true)) { active = candidate; status = "READY"; return active; }
            error = "CORRUPT_SNAPSHOT";
        } catch (Exception ignored) {
            error = "CORRUPT_SNAPSHOT";
        }
        // ERROR is set only if some snapshot was bad; with no snapshots, or only foreign ones,
        // status stays as it was and null is returned.
        if (!error.isEmpty()) status = "ERROR";
        return null;
    }

    /**
     * With checkHash false, only presence and size are checked, which is cheap. child() throws on
     * a malformed name, so such an entry raises an exception instead of returning false.
     */
    boolean valid(JSONObject candidate, boolean checkHash) throws Exception {
        JSONArray files = candidate.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            JSONObject item = files.getJSONObject(index);
            File file = child(item.getString("file"));
            if (!file.isFile() || file.length() != item.getLong("size") ||
                    (checkHash && !sha(file).equals(item.getString("sha256")))) return false;
        }
        return true;
    }

    JSONObject identity(JSONObject manifest) throws JSONException {
        JSONObject result = new JSONObject();
        // Only these five keys form the identity; changes to any other manifest field do not
        // trigger a new download.
        String[] names = {"playlist", "template", "activeSchedule", "screensaver", "rendererExperiment"};
        for (String name : names) if (manifest.has(name)) result.put(name, manifest.get(name));
        return result;
    }

    synchronized void offer(JSONObject incoming) throws Exception {
        restore();
        JSONObject source = copy(incoming);
        String id = sha(identity(source).toString().getBytes("UTF-8"));
        // A new id clears the backoff so a changed manifest is tried at once, while repeated
        // offers of the same id keep waiting.
        if (!desired.equals(id)) retryAt = 0;
        desired = id;
        // The matching snapshot is already in place; status stays DOWNLOADING while another stage
        // is still running.
        if (active != null && id.equals(active.optString("id")) && valid(active, false)) {
            if (downloading.isEmpty()) status = "READY";
            return;
        }
        // Only one stage runs at a time. A different offer during a download just updates desired,
        // which makes the running stage throw SUPERSEDED; the new id starts on a later offer()
        // after downloading clears.
        if (!downloading.isEmpty() || SystemClock.elapsedRealtime() < retryAt) return;
        downloading = id;
        status = "DOWNLOADING"; error = ""; readyCount = 0;
        // A failure sets a 30-second backoff, except SUPERSEDED, which may retry at once; finally
        // clears downloading so the next offer can start.
        WORKER.execute(new Runnable() {
            @Override public void run() {
                try { stage(source, id); }
                catch (Exception exception) { synchronized (OfflineStore.this) { status = "ERROR"; error = safeError(exception); retryAt = SystemClock.elapsedRealtime() + (error.equals("SUPERSEDED") ? 0 : 30000); } }
                finally { synchronized (OfflineStore.this) { downloading = ""; } }
            }
        });
    }

    /**
     * Only messages of 3 to 60 uppercase letters, digits or underscores, such as HTTP_404, pass
     * through; any other text becomes the generic code.
     */
    static String safeError(Exception exception) {
        String value = exception.getMessage();
        return value != null && value.matches("[A-Z_0-9]{3,60}") ? value : "DOWNLOAD_OR_STORAGE_FAILED";
    }

    String absolute(String value) throws Exception {
        URL absolute = new URL(new URL(base.endsWith("/") ? base : base + "/"), value);
        if (!Arrays.asList("http", "https").contains(absolute.getProtocol()) || absolute.getUserInfo() != null)
            throw new IOException("UNSUPPORTED_ASSET_URL");
        return absolute.toExternalForm();
    }

    static boolean sameOrigin(URL left, URL right) {
        return left.getProtocol().equals(right.getProtocol()) && left.getHost().equalsIgnoreCase(right.getHost()) &&
                port(left) == port(right);
    }

    static int port(URL value) { return value.getPort() < 0 ? value.getDefaultPort() : value.getPort(); }

    /**
     * Maps an absolute URL to its expected hash, with empty meaning unknown. A duplicate URL is
     * stored once, a later known hash fills an empty one, and two different known hashes fail.
     */
    void add(Map<String, String> assets, String rawUrl, String rawHash) throws Exception {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return;
        String url = absolute(rawUrl);
        String hash = rawHash == null ? "" : rawHash.toLowerCase(Locale.US);
        if (!hash.isEmpty() && !hash.matches("[a-f0-9]{64}")) throw new IOException("INVALID_ASSET_HASH");
        if (assets.containsKey(url) && !assets.get(url).isEmpty() && !hash.isEmpty() && !assets.get(url).equals(hash))
            throw new IOException("CONFLICTING_ASSET_HASH");
        if (!assets.containsKey(url) || !hash.isEmpty()) assets.put(url, hash);
    }

    /**
     * Walks the template tree; a string under one of the four keys is an asset whose hash is the
     * sibling sha256 in the same object.
     */
    void templateAssets(Object value, Map<String, String> assets) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next(); Object child = object.get(key);
                if (child instanceof String && Arrays.asList("assetUrl", "backgroundAssetUrl", "frameOverlayAssetUrl", "url").contains(key))
                    add(assets, (String) child, object.optString("sha256", ""));
                else if (child instanceof JSONObject || child instanceof JSONArray)
                    templateAssets(child, assets);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) templateAssets(array.get(index), assets);
        }
    }

    Map<String, String> collect(JSONObject manifest) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        JSONObject playlist = manifest.optJSONObject("playlist");
        JSONArray items = playlist == null ? null : playlist.optJSONArray("items");
        // A missing item list is accepted only when playlist and activeSchedule are both present
        // and explicitly null, which yields a manifest with no playlist assets.
        if (items == null && (!manifest.has("playlist") || !manifest.isNull("playlist") ||
                !manifest.has("activeSchedule") || !manifest.isNull("activeSchedule")))
            throw new IOException("INVALID_PLAYLIST");
        if (items != null) for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            // A missing type counts as image.
            if (!Arrays.asList("image", "video").contains(item.optString("type", "image")))
                throw new IOException("UNSUPPORTED_MEDIA_TYPE");
            add(result, item.getString("url"), item.optString("sha256", ""));
        }
        if (manifest.optJSONObject("template") != null) templateAssets(manifest.getJSONObject("template"), result);
        // The 200 limit counts distinct URLs after duplicates merge, template assets included.
        if (result.size() > 200) throw new IOException("TOO_MANY_ASSETS");
        return result;
    }

    /**
     * Counts every regular file in root, including temporary files and other owners' snapshots.
     */
    long used() {
        File[] files = root.listFiles(); long total = 0;
        if (files != null) for (File file : files) if (file.isFile()) total += file.length();
        return total;
    }

    // Reuses a verified blob from an earlier snapshot when the URL and expected hash match.
    JSONObject cached(String url, String hash) throws Exception {
        // Scans newest first and ignores unreadable snapshots; reuse needs a known hash and a
        // fresh rehash of the local file.
        for (File snapshot : snapshots()) try {
            JSONArray files = new JSONObject(new String(read(snapshot), "UTF-8")).getJSONArray("files");
            for (int index = 0; index < files.length(); index++) {
                JSONObject item = files.getJSONObject(index);
                if (!hash.isEmpty() && url.equals(item.getString("url")) && hash.equals(item.getString("sha256"))) {
                    File local = child(item.getString("file"));
                    if (local.isFile() && local.length() == item.getLong("size") && sha(local).equals(hash)) return copy(item);
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    JSONObject download(String url, String hash, String candidateId) throws Exception {
        JSONObject cachedItem = cached(url, hash);
        if (cachedItem != null) return cachedItem;
        URL current = new URL(url), signingOrigin = new URL(base);
        // One temporary name serves every redirect hop; it is only written once a 200 response
        // arrives.
        File temp = child(UUID.randomUUID() + ".part");
        for (int redirect = 0; ; redirect++) {
            HttpURLConnection connection = null; boolean redirected = false;
            try {
                connection = (HttpURLConnection) current.openConnection();
                connection.setConnectTimeout(15000); connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                // The device token is only sent to the configured server origin.
                if (sameOrigin(current, signingOrigin) && !token.isEmpty())
                    connection.setRequestProperty("Authorization", "Bearer device:" + token);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    // Redirects are followed manually: at most three, no credentials, no https-to-http downgrade.
                    String location = connection.getHeaderField("Location"); connection.disconnect();
                    if (redirect >= 3 || location == null) throw new IOException("REDIRECT_REJECTED");
                    URL next = new URL(current, location);
                    if (!Arrays.asList("http", "https").contains(next.getProtocol()) || next.getUserInfo() != null ||
                            ("https".equals(current.getProtocol()) && !"https".equals(next.getProtocol())))
                        throw new IOException("REDIRECT_REJECTED");
                    current = next; redirected = true; continue;
                }
                if (code != 200) throw new IOException("HTTP_" + code);
                String size = connection.getHeaderField("Content-Length");
                // A missing Content-Length gives -1 and skips the size checks here; the streaming
                // checks still apply.
                long expected = size == null ? -1 : Long.parseLong(size);
                if (expected > budget || expected > root.getUsableSpace() - reserve) throw new IOException("INSUFFICIENT_STORAGE");
                // Existing usage counts toward the budget: with 700 MiB stored and a 750 MiB
                // budget, streaming fails after 50 MiB more.
                long start = used(); MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[65536];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        // Checked on every chunk, so a newer offer stops this download within one
                        // 64 KiB read.
                        if (!candidateId.equals(desired)) throw new IOException("SUPERSEDED");
                        total += count;
                        if (start + total > budget || root.getUsableSpace() < reserve) throw new IOException("INSUFFICIENT_STORAGE");
                        output.write(buffer, 0, count); digest.update(buffer, 0, count);
                    }
                    // Flushes the data to disk before the rename publishes it as a blob.
                    output.getFD().sync();
                }
                // An empty body always fails, and a known length must match exactly.
                if (total == 0 || (expected >= 0 && total != expected)) throw new IOException("INCOMPLETE_ASSET");
                StringBuilder builder = new StringBuilder();
                for (byte value : digest.digest()) builder.append(String.format(Locale.US, "%02x", value & 0xff));
                String actual = builder.toString();
                // With no expected hash any content is accepted; the blob is still named by its
                // actual hash.
                if (!hash.isEmpty() && !hash.equals(actual)) throw new IOException("HASH_MISMATCH");
                File blob = child(actual + ".blob");
                // If an intact blob with this hash already exists, the temporary file is dropped
                // below; otherwise rename replaces the target in one step.
                if (!blob.exists() || !sha(blob).equals(actual)) Os.rename(temp.getAbsolutePath(), blob.getAbsolutePath());
                // Syncing the directory makes the rename itself durable.
                syncDirectory();
                if (temp.exists()) temp.delete();
                return new JSONObject().put("url", url).put("file", blob.getName()).put("sha256", actual).put("size", total);
            } finally {
                if (connection != null) connection.disconnect();
                // After a redirect the same temporary name is used by the next hop; otherwise any
                // leftover is removed.
                if (!redirected && temp.exists()) temp.delete();
            }
        }
    }

    void stage(JSONObject manifest, String id) throws Exception {
        // Pruning old snapshots first lowers used() before the budget checks in download().
        cleanup();
        Map<String, String> assets = collect(manifest); totalCount = assets.size();
        JSONArray files = new JSONArray();
        for (Map.Entry<String, String> item : assets.entrySet()) {
            // readyCount rises after each asset so telemetry can show progress.
            files.put(download(item.getKey(), item.getValue(), id)); readyCount = files.length();
        }
        JSONObject snapshot = new JSONObject().put("version", 1).put("owner", owner)
                .put("id", id).put("manifest", manifest).put("files", files);
        // Every file is rehashed before the snapshot is committed.
        if (!valid(snapshot, true)) throw new IOException("VERIFY_FAILED");
        byte[] bytes = snapshot.toString().getBytes("UTF-8");
        if (bytes.length > 4 * 1024 * 1024) throw new IOException("SNAPSHOT_TOO_LARGE");
        // Done under the lock so the desired check and the swap of active are atomic with respect
        // to offer().
        synchronized (OfflineStore.this) {
            if (!id.equals(desired)) throw new IOException("SUPERSEDED");
            // Strictly increasing even if the clock goes back: with sequence 1000 and a clock
            // reading 900, the new number is 1001.
            sequence = Math.max(sequence + 1, System.currentTimeMillis());
            File destination = child(String.format(Locale.US, "%020d.snapshot", sequence));
            File temporary = child(UUID.randomUUID() + ".part");
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); output.getFD().sync(); }
            // The snapshot appears under its final name only after its bytes are synced.
            if (!temporary.renameTo(destination)) { temporary.delete(); throw new IOException("SNAPSHOT_COMMIT_FAILED"); }
            syncDirectory(); active = snapshot; status = "READY"; error = ""; retryAt = 0;
        }
    }

    // Keeps the active snapshot's files plus the two newest valid snapshots of this owner; deletes other store files.
    void cleanup() throws Exception {
        Set<String> keep = new HashSet<>(); List<File> snapshots = snapshots(); int useful = 0;
        // Read once, because active is volatile and may change during the scan.
        JSONObject current = active;
        if (current != null) pinFiles(current, keep);
        for (File snapshot : snapshots) try {
            JSONObject candidate = new JSONObject(new String(read(snapshot), "UTF-8"));
            if (!owner.equals(candidate.optString("owner")) || !valid(candidate, true)) continue;
            keep.add(snapshot.getName()); pinFiles(candidate, keep);
            // After two valid snapshots of this owner, older ones stop being pinned; invalid or
            // foreign snapshots are never pinned.
            if (++useful >= 2) break;
        } catch (Exception ignored) { }
        File[] files = root.listFiles();
        // Only store-shaped names are deleted; any other file in root is left alone.
        if (files != null) for (File file : files) if (file.isFile() && !keep.contains(file.getName()) && file.getName().matches("[a-f0-9]{64}\\.blob|[0-9]{20}\\.snapshot|[a-f0-9-]+\\.part")) file.delete();
    }

    void pinFiles(JSONObject snapshot, Set<String> keep) throws Exception {
        JSONArray files = snapshot.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) keep.add(child(files.getJSONObject(index).getString("file")).getName());
    }

    void syncDirectory() throws Exception {
        // Opens the directory read-only only to fsync its entries.
        FileDescriptor directory = Os.open(root.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        try { Os.fsync(directory); } finally { Os.close(directory); }
    }

    // Replaces every string that resolves to a downloaded asset URL with its local file URI.
    Object rewrite(Object value, Map<String, String> files) throws Exception {
        if (value instanceof JSONObject) {
            // Works on a copy so the stored snapshot's manifest stays unchanged.
            JSONObject result = copy((JSONObject) value);
            for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                String key = keys.next(); result.put(key, rewrite(result.get(key), files));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value, result = new JSONArray();
            for (int index = 0; index < source.length(); index++) result.put(rewrite(source.get(index), files));
            return result;
        }
        // A string that is not an acceptable URL makes absolute() throw and stays as it was; a
        // relative value matches once resolved against base.
        if (value instanceof String) try {
            String local = files.get(absolute((String) value));
            if (local != null) return local;
        } catch (Exception ignored) { }
        return value;
    }

    JSONObject manifest() throws Exception {
        JSONObject snapshot = restore(); if (snapshot == null) return null;
        // If a file vanished, restored is cleared and the disk rescanned, so an older intact
        // snapshot can take over.
        if (!valid(snapshot, false)) {
            synchronized (OfflineStore.this) { restored = false; active = null; snapshot = restore(); }
            if (snapshot == null) { status = "ERROR"; error = "ACTIVE_FILE_MISSING"; return null; }
        }
        Map<String, String> files = new HashMap<>();
        JSONArray array = snapshot.getJSONArray("files");
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            // Maps each absolute asset URL to the file URI of its blob.
            files.put(item.getString("url"), child(item.getString("file")).toURI().toString());
        }
        return (JSONObject) rewrite(snapshot.getJSONObject("manifest"), files);
    }

    JSONObject telemetry() throws Exception {
        // Readiness needs only the presence and size of the active files, not hashing.
        boolean ready = active != null && valid(active, false);
        // status reports VERIFIED_PLAYLIST whenever ready, while downloadState always shows the
        // raw download status.
        return new JSONObject()
                .put("status", ready ? "VERIFIED_PLAYLIST" : status).put("downloadState", status)
                .put("playlistFullyOfflineReady", ready).put("mediaOfflineReady", ready)
                .put("offlineReadyScope", ready ? "PLAYLIST" : "NONE").put("storage", "APP_FILES_VERIFIED_SNAPSHOTS")
                .put("downloadedFiles", readyCount).put("totalFiles", totalCount)
                .put("lastDownloadError", error).put("coldStartSupported", ready)
                .put("knownBytes", used());
    }
}
