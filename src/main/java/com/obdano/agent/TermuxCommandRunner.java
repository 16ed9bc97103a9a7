/*
 * Runs shell work inside Termux by sending an explicit RUN_COMMAND intent to its
 * RunCommandService, then blocking the calling thread until a result broadcast arrives or the
 * timeout expires. run and runRaw each register a CompletableFuture in the shared PENDING map
 * under a fresh request id. They embed that id in a one-shot broadcast PendingIntent aimed at
 * TermuxResultReceiver, which passes the extras to deliver; deliver removes and completes the
 * matching future. The returned Result takes its code first from the script's last OBDANO_STATUS
 * JSON line, and otherwise from Termux's errmsg, err and exitCode fields.
 */
package com.obdano.agent;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launches Termux shell work through Termux's RunCommandService and
 * blocks its caller until the result PendingIntent reports stdout/errmsg.
 * The Obdano-specific command reports its outcome on one OBDANO_STATUS line.
 */
final class TermuxCommandRunner {

    /**
     * Mutable outcome of one run or runRaw call; every field except status has a non-null default,
     * and status stays null when no OBDANO_STATUS line could be parsed.
     */
    static final class Result {
        boolean ok;
        String code = "";
        String action = "";
        long ms;
        String stdout = "";
        String stderr = "";
        String errmsg = "";
        JSONObject status;
        /**
         * Integer.MIN_VALUE means Termux reported no exit code; toJson then omits the field and
         * the classification never reaches SCRIPT_FAILED.
         */
        int exitCode = Integer.MIN_VALUE;

        /**
         * stdout is never included, and errmsg and stderr are clipped to their last 600 characters
         * so only the tail of a long log is kept. A put that throws is swallowed, so the keys
         * written before it are still returned.
         */
        JSONObject toJson() {
            JSONObject out = new JSONObject();
            try {
                out.put("ok", ok);
                out.put("code", code);
                out.put("action", action);
                out.put("ms", ms);
                if (exitCode != Integer.MIN_VALUE) out.put("exitCode", exitCode);
                if (!errmsg.isEmpty()) out.put("errmsg", clip(errmsg, 600));
                if (!stderr.isEmpty()) out.put("stderr", clip(stderr, 600));
                if (status != null) out.put("status", status);
            } catch (JSONException ignored) {
            }
            return out;
        }
    }

    static final String TERMUX_PACKAGE = "com.termux";
    static final String PERMISSION_RUN_COMMAND = "com.termux.permission.RUN_COMMAND";
    /**
     * Key under which the request id travels in the callback intent; TermuxResultReceiver reads it
     * back with this same constant.
     */
    static final String EXTRA_REQUEST_ID = "obdano_request_id";

    /**
     * Absolute paths inside Termux's data directory: the command always runs this bash with -lc,
     * using the Termux home as its working directory.
     */
    private static final String TERMUX_BASH = "/data/data/com.termux/files/usr/bin/bash";
    private static final String TERMUX_HOME = "/data/data/com.termux/files/home";
    private static final String RUN_COMMAND_SERVICE = "com.termux.app.RunCommandService";
    private static final String RUN_COMMAND_ACTION = "com.termux.RUN_COMMAND";
    private static final String EXTRA_PATH = "com.termux.RUN_COMMAND_PATH";
    private static final String EXTRA_ARGUMENTS = "com.termux.RUN_COMMAND_ARGUMENTS";
    private static final String EXTRA_WORKDIR = "com.termux.RUN_COMMAND_WORKDIR";
    private static final String EXTRA_BACKGROUND = "com.termux.RUN_COMMAND_BACKGROUND";
    private static final String EXTRA_SESSION_ACTION = "com.termux.RUN_COMMAND_SESSION_ACTION";
    private static final String EXTRA_COMMAND_LABEL = "com.termux.RUN_COMMAND_COMMAND_LABEL";
    private static final String EXTRA_PENDING_INTENT = "com.termux.RUN_COMMAND_PENDING_INTENT";
    /**
     * Termux output may be nested under this key; run falls back to the top-level extras when it
     * is absent.
     */
    private static final String RESULT_BUNDLE = "result";
    /**
     * The trailing space is part of the prefix, so a matching line must have a space between
     * OBDANO_STATUS and its JSON.
     */
    private static final String STATUS_PREFIX = "OBDANO_STATUS ";

    /**
     * Starts from a clock-derived value between 1000 and 66535 and counts up, so ids begin
     * positive, which matters because TermuxResultReceiver ignores negative ids.
     */
    private static final AtomicInteger NEXT_ID =
            new AtomicInteger((int) (System.nanoTime() & 0xffff) + 1000);
    /**
     * Futures awaiting a result, keyed by request id. An entry is removed by deliver when the
     * result arrives, or by run/runRaw on start failure, timeout or interruption, so a late
     * broadcast finds nothing and is dropped.
     */
    private static final ConcurrentHashMap<Integer, CompletableFuture<Bundle>> PENDING =
            new ConcurrentHashMap<>();

    private TermuxCommandRunner() {
    }

    static boolean isInstalled(Context context) {
        return packageInfo(context) != null;
    }

    static String termuxVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * run and runRaw stop here with PERMISSION_DENIED before sending anything if this runtime
     * grant is missing.
     */
    static boolean hasPermission(Context context) {
        return context.checkSelfPermission(PERMISSION_RUN_COMMAND) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removing before completing means a second broadcast with the same id does nothing. Null
     * extras become an empty Bundle, which the caller reads without a null check and classifies as
     * NO_STATUS.
     */
    static void deliver(int requestId, Bundle extras) {
        CompletableFuture<Bundle> pending = PENDING.remove(requestId);
        if (pending != null) pending.complete(extras == null ? new Bundle() : extras);
    }

    /**
     * Checks run in order: installed, permission, service start, wait, then output parsing. Every
     * early return still records the elapsed ms, and the caller's thread blocks for up to
     * timeoutMs.
     */
    static Result run(final Context context, final String action,
            final BridgeConfig cfg, long timeoutMs) {
        long started = SystemClock.elapsedRealtime();
        Result result = new Result();
        result.action = action;

        // The PendingIntent and the service start are bound to the application context rather than
        // the caller's context.
        Context app = context.getApplicationContext();
        if (!isInstalled(app)) {
            result.code = "NOT_INSTALLED";
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        }
        if (!hasPermission(app)) {
            result.code = "PERMISSION_DENIED";
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        }

        // The future is registered before the service is started so a result that arrives
        // immediately still finds its entry.
        final int requestId = NEXT_ID.incrementAndGet();
        final CompletableFuture<Bundle> future = new CompletableFuture<>();
        PENDING.put(requestId, future);

        Intent callback = new Intent(app, TermuxResultReceiver.class);
        callback.putExtra(EXTRA_REQUEST_ID, requestId);
        // From API 31 a mutability flag is mandatory, and the intent must be mutable so Termux can
        // add its result extras. Using requestId as the request code keeps concurrent calls from
        // sharing one PendingIntent, since extras alone do not make two intents distinct.
        int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= 31) pendingFlags |= PendingIntent.FLAG_MUTABLE;
        PendingIntent resultIntent = PendingIntent.getBroadcast(
                app, requestId, callback, pendingFlags);

        Intent intent = new Intent();
        intent.setClassName(TERMUX_PACKAGE, RUN_COMMAND_SERVICE);
        intent.setAction(RUN_COMMAND_ACTION);
        intent.putExtra(EXTRA_PATH, TERMUX_BASH);
        // bash -lc starts a login shell, so Termux's profile sets up the environment before the
        // generated script runs.
        intent.putExtra(EXTRA_ARGUMENTS, new String[]{"-lc", buildCommand(action, cfg)});
        intent.putExtra(EXTRA_WORKDIR, TERMUX_HOME);
        // Background mode asks Termux to run without a terminal session and to return captured
        // output through the PendingIntent.
        intent.putExtra(EXTRA_BACKGROUND, true);
        intent.putExtra(EXTRA_SESSION_ACTION, "0");
        intent.putExtra(EXTRA_COMMAND_LABEL, "249JOBS " + action);
        intent.putExtra(EXTRA_PENDING_INTENT, resultIntent);

        try {
            // From API 26 the service is started as a foreground service. An IllegalStateException
            // here means the system refused the start and is reported as START_BLOCKED.
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(intent);
            else app.startService(intent);
        } catch (SecurityException e) {
            PENDING.remove(requestId);
            result.code = "PERMISSION_DENIED";
            result.errmsg = String.valueOf(e.getMessage());
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        } catch (IllegalStateException e) {
            PENDING.remove(requestId);
            result.code = "START_BLOCKED";
            result.errmsg = String.valueOf(e.getMessage());
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        } catch (RuntimeException e) {
            PENDING.remove(requestId);
            result.code = "START_FAILED";
            result.errmsg = String.valueOf(e.getMessage());
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        }

        Bundle extras;
        try {
            // A timeout yields NO_RESULT, and any other failure of the wait yields INTERRUPTED.
            // Both remove the entry so a later delivery is ignored.
            extras = future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            PENDING.remove(requestId);
            result.code = "NO_RESULT";
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        } catch (Exception e) {
            PENDING.remove(requestId);
            result.code = "INTERRUPTED";
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        }

        result.ms = SystemClock.elapsedRealtime() - started;
        // Missing strings become empty, so the classification below can test them with isEmpty.
        Bundle inner = extras.getBundle(RESULT_BUNDLE);
        if (inner == null) inner = extras;
        result.stdout = nullToEmpty(inner.getString("stdout"));
        result.stderr = nullToEmpty(inner.getString("stderr"));
        result.errmsg = nullToEmpty(inner.getString("errmsg"));
        if (inner.containsKey("exitCode")) {
            result.exitCode = inner.getInt("exitCode", Integer.MIN_VALUE);
        }
        // err counts as set only when it differs from -1.
        int platformError = inner.getInt("err", -1);
        // Precedence: a parsed status line wins, then an errmsg mentioning allow-external-apps,
        // then a Termux err with a message, then a nonzero exit code, otherwise NO_STATUS.
        // Example: OBDANO_STATUS {"ok":true} gives ok true and code READY;
        // {"ok":false,"code":"FAILED"} gives SERVER_DOWN; exit 2 with no status line gives
        // SCRIPT_FAILED.
        result.status = parseStatus(result.stdout);
        if (result.status != null) {
            result.ok = result.status.optBoolean("ok", false);
            String scriptCode = result.status.optString("code", result.ok ? "READY" : "SERVER_DOWN");
            result.code = "FAILED".equals(scriptCode) ? "SERVER_DOWN" : scriptCode;
            String scriptError = result.status.optString("error", "");
            // A non-empty error reported by the script replaces Termux's errmsg.
            if (!scriptError.isEmpty()) result.errmsg = scriptError;
        } else if (result.errmsg.toLowerCase(Locale.ROOT).contains("allow-external-apps")) {
            result.code = "EXTERNAL_APPS_DISABLED";
        } else if (platformError != -1 && !result.errmsg.isEmpty()) {
            result.code = "TERMUX_ERROR";
        } else if (result.exitCode != Integer.MIN_VALUE && result.exitCode != 0) {
            result.code = "SCRIPT_FAILED";
        } else {
            result.code = "NO_STATUS";
        }
        return result;
    }

    /** Run an arbitrary bash command (deploy) and capture its output. */
    static Result runRaw(final Context context, final String bashCommand, long timeoutMs) {
        // Follows the same steps and result codes as run, but passes bashCommand to bash
        // unchanged, labels the command deploy, and maps a missing or FAILED status code to
        // DEPLOY_FAILED instead of SERVER_DOWN.
        final long started = SystemClock.elapsedRealtime();
        final Result result = new Result();
        result.action = "raw";
        final Context app = context.getApplicationContext();
        if (!isInstalled(app)) {
            result.code = "NOT_INSTALLED";
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        }
        if (!hasPermission(app)) {
            result.code = "PERMISSION_DENIED";
            result.ms = SystemClock.elapsedRealtime() - started;
            return result;
        }
        final int requestId = NEXT_ID.incrementAndGet();
        final CompletableFuture<Bundle> future = new CompletableFuture<>();
        PENDING.put(requestId, future);
        Intent callback = new Intent(app, TermuxResultReceiver.class);
        callback.putExtra(EXTRA_REQUEST_ID, requestId);
        int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= 31) pendingFlags |= PendingIntent.FLAG_MUTABLE;
        PendingIntent resultIntent = PendingIntent.getBroadcast(
                app, requestId, callback, pendingFlags);
        Intent intent = new Intent();
        intent.setClassName(TERMUX_PACKAGE, RUN_COMMAND_SERVICE);
        intent.setAction(RUN_COMMAND_ACTION);
        intent.putExtra(EXTRA_PATH, TERMUX_BASH);
        // bashCommand becomes the -lc script verbatim, so its quoting is left to the caller.
        intent.putExtra(EXTRA_ARGUMENTS, new String[]{"-lc", bashCommand});
        intent.putExtra(EXTRA_WORKDIR, TERMUX_HOME);
        intent.putExtra(EXTRA_BACKGROUND, true);
        intent.putExtra(EXTRA_SESSION_ACTION, "0");
        intent.putExtra(EXTRA_COMMAND_LABEL, "249JOBS deploy");
        intent.putExtra(EXTRA_PENDING_INTENT, resultIntent);
        try {
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(intent);
            else app.startService(intent);
        } catch (SecurityException e) {
            PENDING.remove(requestId);
            result.code = "PERMISSION_DENIED"; result.errmsg = String.valueOf(e.getMessage());
            result.ms = SystemClock.elapsedRealtime() - started; return result;
        } catch (IllegalStateException e) {
            PENDING.remove(requestId);
            result.code = "START_BLOCKED"; result.errmsg = String.valueOf(e.getMessage());
            result.ms = SystemClock.elapsedRealtime() - started; return result;
        } catch (RuntimeException e) {
            PENDING.remove(requestId);
            result.code = "START_FAILED"; result.errmsg = String.valueOf(e.getMessage());
            result.ms = SystemClock.elapsedRealtime() - started; return result;
        }
        Bundle extras;
        try {
            extras = future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            PENDING.remove(requestId);
            result.code = "NO_RESULT"; result.ms = SystemClock.elapsedRealtime() - started; return result;
        } catch (Exception e) {
            PENDING.remove(requestId);
            result.code = "INTERRUPTED"; result.ms = SystemClock.elapsedRealtime() - started; return result;
        }
        result.ms = SystemClock.elapsedRealtime() - started;
        Bundle inner = extras.getBundle(RESULT_BUNDLE);
        if (inner == null) inner = extras;
        result.stdout = nullToEmpty(inner.getString("stdout"));
        result.stderr = nullToEmpty(inner.getString("stderr"));
        result.errmsg = nullToEmpty(inner.getString("errmsg"));
        if (inner.containsKey("exitCode")) result.exitCode = inner.getInt("exitCode", Integer.MIN_VALUE);
        int platformError = inner.getInt("err", -1);
        result.status = parseStatus(result.stdout);
        if (result.status != null) {
            result.ok = result.status.optBoolean("ok", false);
            // Example: OBDANO_STATUS {"ok":false} yields DEPLOY_FAILED, and {"ok":true} yields
            // READY.
            String scriptCode = result.status.optString("code", result.ok ? "READY" : "DEPLOY_FAILED");
            result.code = "FAILED".equals(scriptCode) ? "DEPLOY_FAILED" : scriptCode;
            String scriptError = result.status.optString("error", "");
            if (!scriptError.isEmpty()) result.errmsg = scriptError;
        } else if (result.errmsg.toLowerCase(Locale.ROOT).contains("allow-external-apps")) {
            result.code = "EXTERNAL_APPS_DISABLED";
        } else if (platformError != -1 && !result.errmsg.isEmpty()) {
            result.code = "TERMUX_ERROR";
        } else if (result.exitCode != Integer.MIN_VALUE && result.exitCode != 0) {
            result.code = "SCRIPT_FAILED";
        } else {
            result.code = "NO_STATUS";
        }
        return result;
    }

    /**
     * Builds a script that tries each root in order, starting with cfg.projectDir when set.
     * OBDANO_HOME expands to empty when unset and is then skipped by the -n test.
     */
    static String buildCommand(String action, BridgeConfig cfg) {
        // Only projectDir goes through shPath. The built-in roots are double-quoted so $HOME and
        // OBDANO_HOME expand in the shell.
        StringBuilder roots = new StringBuilder();
        if (cfg.projectDir != null && !cfg.projectDir.isEmpty()) {
            roots.append(shPath(cfg.projectDir)).append(' ');
        }
        roots.append("\"${OBDANO_HOME:-}\" ")
             .append("\"$HOME/autojob\" ")
             .append("\"$HOME/obdano-agent\" ")
             .append("\"$HOME/249jobs\" ")
             .append("\"$HOME/249JOBS\" ")
             .append("\"$HOME/jobs249\"");
        String rootList = roots.toString();
        StringBuilder script = new StringBuilder();
        // Example: port 8080, manageTunnel true and action ensure produce export PORT=8080
        // OBDANO_TUNNEL=1; A='ensure'; followed by the loops, so the scripts inherit both
        // variables.
        script.append("export PORT=").append(cfg.port)
              .append(" OBDANO_TUNNEL=").append(cfg.manageTunnel ? "1" : "0")
              .append("; ");
        // The action is single-quoted so it reaches the script as one literal argument whatever it
        // contains.
        script.append("A=").append(shQuote(action)).append("; ");
        // Preferred path: persistent supervisor.
        script.append("for d in ").append(rootList).append("; do ")
              .append("if [ -n \"$d\" ] && [ -f \"$d/scripts/termux-supervisor.sh\" ]; then ")
              .append("exec bash \"$d/scripts/termux-supervisor.sh\" \"$A\"; fi; done; ");
        // Fallback for checkouts without the supervisor: start the legacy
        // server script in the background and report LEGACY_STARTED.
        if ("ensure".equals(action) || "restart".equals(action)) {
            // Reached only when no root had the supervisor, because exec in the first loop
            // replaces the shell. The nohup subshell detaches the server so this script can print
            // its status and exit while the server keeps running.
            script.append("for d in ").append(rootList).append("; do ")
                  .append("if [ -n \"$d\" ] && [ -f \"$d/scripts/start-public-server.sh\" ]; then ")
                  .append("(nohup bash \"$d/scripts/start-public-server.sh\" >/dev/null 2>&1 &); ")
                  .append("echo 'OBDANO_STATUS {\"v\":0,\"ok\":false,\"code\":\"LEGACY_STARTED\"}'; exit 0; fi; done; ");
        }
        // Reached only when no root matched; run then reports ok false with code
        // PROJECT_NOT_FOUND.
        script.append("echo 'OBDANO_STATUS {\"v\":1,\"ok\":false,\"code\":\"PROJECT_NOT_FOUND\"}'");
        return script.toString();
    }

    /**
     * Returns the last OBDANO_STATUS line, parsed as JSON. trim also strips a trailing \r. If that
     * last status line is malformed, the result is null even when an earlier line is valid.
     */
    static JSONObject parseStatus(String stdout) {
        if (stdout == null || stdout.isEmpty()) return null;
        String[] lines = stdout.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (!line.startsWith(STATUS_PREFIX)) continue;
            try {
                return new JSONObject(line.substring(STATUS_PREFIX.length()));
            } catch (JSONException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * NEW_TASK is added because the given context need not be an activity. Returns false when
     * Termux has no launch intent or the start throws.
     */
    static boolean openTermux(Context context) {
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(TERMUX_PACKAGE);
            if (intent == null) return false;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Example: ~ becomes "$HOME", and ~/my app becomes "$HOME"/'my app', so the home prefix
     * expands while the rest stays literal.
     */
    static String shPath(String path) {
        if ("~".equals(path)) return "\"$HOME\"";
        if (path.startsWith("~/")) return "\"$HOME\"/" + shQuote(path.substring(2));
        return shQuote(path);
    }

    /**
     * Each embedded quote becomes '\'' (close, escaped quote, reopen); for example, it's becomes
     * 'it'\''s'.
     */
    static String shQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Null means Termux is not installed or not visible to this app's package queries.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(TERMUX_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Keeps the tail: a 1000-character string with max 600 returns its last 600 characters.
     */
    private static String clip(String value, int max) {
        return value.length() <= max ? value : value.substring(value.length() - max);
    }
}
