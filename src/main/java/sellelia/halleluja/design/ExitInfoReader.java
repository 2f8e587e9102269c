/*
 * Collects why the app's processes last ended and keeps that history across runs. lastExits loads
 * the list saved in files/exits.json and reads up to five recent exit records from
 * ActivityManager. It merges both through FileTextUtils.mergeRecent with a limit of five, and
 * rewrites the file when the merged list differs from what was loaded. parseExit and exitToJson
 * share the same JSON keys, so a key renamed in one must be renamed in the other or saved entries
 * stop loading. toWritableArray hands the result to React Native under the same keys, and read or
 * write failures are logged under the SelleLia tag and replaced by a fallback result.
 */
package sellelia.halleluja.design;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.Charsets;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose lastExits is synchronized on INSTANCE, so two callers cannot interleave loading
 * and rewriting the file.
 */
public final class ExitInfoReader {

    public static final ExitInfoReader INSTANCE = new ExitInfoReader();

    private ExitInfoReader() {
    }

    /**
     * Lives in the app's private files directory; reading and writing both go through this one
     * path.
     */
    private final File exitsFile(Context context) {
        return new File(context.getFilesDir(), "exits.json");
    }

    private final List readHistoricalExits(Context context) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        // getSystemService returns null when the service is unavailable, and that case yields no
        // historical exits.
        if (activityManager == null) {
            return CollectionsKt.emptyList();
        }
        // The package name with pid 0 asks for exits of any process of this package, capped at 5
        // records.
        Iterable<ApplicationExitInfo> reasons = activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
        Intrinsics.checkNotNullExpressionValue(reasons, "getHistoricalProcessExitReasons(...)");
        ArrayList exits = new ArrayList(CollectionsKt.collectionSizeOrDefault(reasons, 10));
        for (ApplicationExitInfo info : reasons) {
            // A null description is stored as an empty string, so both JSON and bridge output
            // always get a string.
            String description = info.getDescription();
            // reason 6 is a hang (ANR), the only kind that carries a trace
            exits.add(new ExitInfo(info.getTimestamp(), info.getPid(), info.getReason(), info.getStatus(), info.getImportance(), description == null ? "" : description, info.getProcessName(), info.getPss(), info.getRss(), info.getReason() == ApplicationExitInfo.REASON_ANR ? readTrace(info) : ""));
        }
        return exits;
    }

    /**
     * at, pid, reason, status and importance are required, and getLong or getInt throw
     * JSONException when one is absent. The other keys fall back to empty strings or 0.
     */
    private final ExitInfo parseExit(JSONObject json) throws JSONException {
        long at = json.getLong("at");
        int pid = json.getInt("pid");
        int reason = json.getInt("reason");
        int status = json.getInt("status");
        int importance = json.getInt("importance");
        String description = json.optString("description");
        Intrinsics.checkNotNullExpressionValue(description, "optString(...)");
        String process = json.optString("process");
        Intrinsics.checkNotNullExpressionValue(process, "optString(...)");
        long pss = json.optLong("pss");
        long rss = json.optLong("rss");
        String trace = json.optString("trace");
        Intrinsics.checkNotNullExpressionValue(trace, "optString(...)");
        return new ExitInfo(at, pid, reason, status, importance, description, process, pss, rss, trace);
    }

    private final List loadKeptExits(Context context) {
        try {
            File file = exitsFile(context);
            // A missing file is read as [], which gives an empty list rather than an error.
            if (!file.exists()) {
                file = null;
            }
            String text = file == null ? null : FilesKt.readText(file, Charsets.UTF_8);
            if (text == null) {
                text = "[]";
            }
            // One malformed entry throws out of the loop, so the catch below drops every saved
            // exit, not only the bad one.
            JSONArray jsonArray = new JSONArray(text);
            Iterable indices = RangesKt.until(0, jsonArray.length());
            ArrayList exits = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator it = indices.iterator();
            while (it.hasNext()) {
                int index = ((IntIterator) it).nextInt();
                ExitInfoReader reader = INSTANCE;
                JSONObject json = jsonArray.getJSONObject(index);
                Intrinsics.checkNotNullExpressionValue(json, "getJSONObject(...)");
                exits.add(reader.parseExit(json));
            }
            return exits;
        } catch (Exception e) {
            Log.w("SelleLia", "could not read the kept exits: " + e.getClass().getSimpleName());
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Writes exactly the keys parseExit reads, so a record written here parses back to the same
     * values.
     */
    private final JSONObject exitToJson(ExitInfo exitInfo) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("at", exitInfo.getTimestamp());
        json.put("pid", exitInfo.getPid());
        json.put("reason", exitInfo.getReason());
        json.put("status", exitInfo.getStatus());
        json.put("importance", exitInfo.getImportance());
        json.put("description", exitInfo.getDescription());
        json.put("process", exitInfo.getProcess());
        json.put("pss", exitInfo.getPss());
        json.put("rss", exitInfo.getRss());
        json.put("trace", exitInfo.getTrace());
        return json;
    }

    // Reads at most 32000 bytes of the trace and keeps up to 16000 of it.
    private final String readTrace(ApplicationExitInfo info) {
        try {
            InputStream traceInputStream = info.getTraceInputStream();
            if (traceInputStream == null) {
                return "";
            }
            String truncated;
            try {
                // The loop keeps reading because one read may return fewer bytes than asked. It
                // stops at 32000 bytes or when read returns -1 at the end of the stream.
                byte[] buffer = new byte[32000];
                int i = 0;
                while (i < 32000) {
                    int read = traceInputStream.read(buffer, i, 32000 - i);
                    if (read < 0) {
                        break;
                    }
                    i += read;
                }
                // Only the bytes actually filled, offsets 0 to i, are decoded.
                truncated = FileTextUtils.truncateText(new String(buffer, 0, i, Charsets.UTF_8), 16000);
            } catch (Throwable failure) {
                // On failure the stream is closed with failure as the cause, so a close error is
                // added as suppressed and the original throwable reaches the outer catch.
                try {
                    throw failure;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(traceInputStream, failure);
                    throw rethrown;
                }
            }
            // Reached only after a successful read, and closes the stream normally.
            CloseableKt.closeFinally(traceInputStream, null);
            // A null from truncateText becomes an empty trace.
            return truncated == null ? "" : truncated;
        } catch (Exception e) {
            Log.w("SelleLia", "could not read the trace of a hang: " + e.getClass().getSimpleName());
            return "";
        }
    }

    public final synchronized List lastExits(Context context) {
        List merged;
        Intrinsics.checkNotNullParameter(context, "context");
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API level 30, so
        // older devices get an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return CollectionsKt.emptyList();
        }
        List<ExitInfo> keptExits = loadKeptExits(context);
        try {
            // Kept exits are loaded before this call, so they survive even when the system read or
            // the merge fails.
            merged = FileTextUtils.mergeRecent(keptExits, readHistoricalExits(context), 5);
        } catch (Exception e) {
            Log.w("SelleLia", "could not read why the app last ended: " + e.getClass().getSimpleName());
            // Returns the saved history unchanged and skips writing, leaving the file as it was.
            return keptExits;
        }
        // Compared with equals; when the merge changes nothing, the file is not rewritten.
        if (!Intrinsics.areEqual(merged, keptExits)) {
            try {
                File file = exitsFile(context);
                Iterable<ExitInfo> iterable = merged;
                ArrayList jsonObjects = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                Iterator<ExitInfo> it = iterable.iterator();
                while (it.hasNext()) {
                    jsonObjects.add(INSTANCE.exitToJson(it.next()));
                }
                String string = new JSONArray((Collection) jsonObjects).toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                // writeText replaces the whole file with the merged list, so the file holds just
                // what mergeRecent returned.
                FilesKt.writeText(file, string, Charsets.UTF_8);
                return merged;
            } catch (Exception e2) {
                Log.w("SelleLia", "could not keep why the app last ended: " + e2.getClass().getSimpleName());
                // A failed write still returns the merged list; the next call reloads the older
                // file and merges again.
                return merged;
            }
        }
        return merged;
    }

    /**
     * Each exit becomes one map whose keys match the JSON file keys.
     */
    public final WritableArray toWritableArray(List exits) {
        Intrinsics.checkNotNullParameter(exits, "exits");
        WritableArray array = Arguments.createArray();
        Iterator it = exits.iterator();
        while (it.hasNext()) {
            ExitInfo exitInfo = (ExitInfo) it.next();
            WritableMap map = Arguments.createMap();
            // WritableMap has no long setter, so timestamp, pss and rss go out as doubles, which
            // is exact for values up to 2^53.
            map.putDouble("at", exitInfo.getTimestamp());
            map.putInt("pid", exitInfo.getPid());
            map.putInt("reason", exitInfo.getReason());
            map.putInt("status", exitInfo.getStatus());
            map.putInt("importance", exitInfo.getImportance());
            map.putString("description", exitInfo.getDescription());
            map.putString("process", exitInfo.getProcess());
            map.putDouble("pss", exitInfo.getPss());
            map.putDouble("rss", exitInfo.getRss());
            map.putString("trace", exitInfo.getTrace());
            array.pushMap(map);
        }
        return array;
    }

}
