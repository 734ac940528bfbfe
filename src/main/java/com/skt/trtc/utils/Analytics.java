/*
 * Appends analytics records to a log file in the app's files directory, one JSON line per record
 * with its time, name and data. A record goes to the context passed in, or else the one stored by
 * init. With neither, it is silently skipped. Writes and the periodic size check share the
 * instance lock, so lines don't interleave and a file is never deleted during a write.
 */
package com.skt.trtc.utils;

import android.content.Context;

import com.skt.trtc.MediaConfig;
import com.skt.trtc.TrtcLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug-build analytics: each report is one JSON line appended to trtc_analytics.log in the
 * app's files directory; the periodic job keeps that file below MAX_LOG_BYTES.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final String LOG_NAME = "trtc_analytics.log";
    /**
     * 512 * 1024 = 524288 bytes; the periodic job only acts once the file is larger than this.
     */
    static final long MAX_LOG_BYTES = 512 * 1024;

    /**
     * Created eagerly, so getInstance never returns null, but nothing is logged until init or a
     * context argument supplies a Context.
     */
    private static final Analytics INSTANCE = new Analytics();
    private Context context;

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // The application context is kept so that the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public void report(String name, JSONObject extra) {
        // A null context makes write fall back to the one from init.
        write(null, name, extra);
    }

    public void sendProfile(Context context, String name, JSONObject profile) {
        write(context, name, profile);
    }

    public void reportConfig(Context context, String name, Object[] configs) {
        JSONObject o = new JSONObject();
        try {
            for (Object c : configs) {
                if (c != null) {
                    // Keys are simple class names, so two configs of the same class overwrite each
                    // other and the later one wins.
                    o.put(c.getClass().getSimpleName(), String.valueOf(c));
                }
            }
        } catch (JSONException e) {
            TrtcLog.error(TAG, e.toString());
        }
        write(context, name, o);
    }

    public void reportStaticVariables(Context context, MediaConfig.StaticVariables variables) {
        write(context, "StaticVariables", variablesJson(variables));
    }

    /** Keeps the last static variables in the app's preferences, so the next report can compare. */
    public void recordStaticVariables(Context context, MediaConfig.StaticVariables variables) {
        Context c = context != null ? context : this.context;
        if (c != null) {
            c.getSharedPreferences("trtc_analytics", Context.MODE_PRIVATE).edit()
                    .putString("static_variables", variablesJson(variables).toString()).apply();
        }
    }

    public synchronized void runPeriodicJob() {
        // Checks the file under the init context only, not one passed to earlier writes.
        File log = logFile(null);
        if (log != null && log.length() > MAX_LOG_BYTES) {
            TrtcLog.info(TAG, "runPeriodicJob: rotating " + log.length() + " bytes");
            // The whole file is deleted rather than trimmed, and the next write starts a new file
            // in append mode.
            if (!log.delete()) {
                TrtcLog.error(TAG, "runPeriodicJob: cannot delete " + log);
            }
        }
    }

    private static JSONObject variablesJson(MediaConfig.StaticVariables variables) {
        JSONObject o = new JSONObject();
        try {
            o.put("value", String.valueOf(variables));
        } catch (JSONException e) {
            TrtcLog.error(TAG, e.toString());
        }
        return o;
    }

    private File logFile(Context context) {
        Context c = context != null ? context : this.context;
        return c == null ? null : new File(c.getFilesDir(), LOG_NAME);
    }

    private synchronized void write(Context context, String name, JSONObject data) {
        File log = logFile(context);
        if (log == null) {
            return;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("time", System.currentTimeMillis());
            line.put("name", name);
            line.put("data", data);
        } catch (JSONException e) {
            TrtcLog.error(TAG, e.toString());
            return;
        }
        // The true argument opens in append mode, and try-with-resources closes the writer even
        // when the write fails.
        try (FileWriter w = new FileWriter(log, true)) {
            w.write(line.toString());
            w.write('\n');
        } catch (IOException e) {
            TrtcLog.error(TAG, e.toString());
        }
    }
}
