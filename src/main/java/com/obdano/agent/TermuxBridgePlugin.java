/*
 * Serves the web page's calls to Termux. Each method either reads or writes saved config and key
 * state on the calling thread, or hands blocking work to one worker thread and resolves the call
 * from there. runAction, probe and deployBundle share that single worker, so they run one at a
 * time in the order they were called. Every method loads the config fresh, so a setConfig takes
 * effect at the next action with no cached copy to refresh.
 */
package com.obdano.agent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor bridge to Termux: status, config, supervisor actions, health probe, bundle key and
 * bundle deploy.
 *
 * Exposes:
 *   - getStatus()              → { installed, termuxVersion, permission, config, state, bundle }
 *   - setConfig({ ... })       → config (merged and saved; watchdog on starts the service)
 *   - runAction({ action })    → TermuxCommandRunner.Result.toJson()
 *   - probe()                  → { ok, code, latencyMs }
 *   - openTermux()             → { opened }
 *   - setBundleKey({ key })    → { fingerprint }
 *   - clearBundleKey()
 *   - deployBundle({ force })  → ServerBundleDeployer.Result.toJson()
 */
@CapacitorPlugin(
    name = "TermuxBridge",
    permissions = @Permission(alias = "runCommand", strings = TermuxCommandRunner.PERMISSION_RUN_COMMAND))
public class TermuxBridgePlugin extends Plugin {
    private static final int PROBE_TIMEOUT_MS = 5000;
    /**
     * Longer than the probe timeout because an action waits for a whole Termux command, not for a
     * single HTTP request.
     */
    private static final long ACTION_TIMEOUT_MS = 90_000;
    // The runner and the deployer block until Termux answers: they run here, off the main thread
    // and off Capacitor's plugin thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void getStatus(PluginCall call) {
        // The bundle part only reports what is stored: whether the asset is packaged, whether a
        // key is saved, its fingerprint and the last deploy record. Nothing is decrypted here.
        JSObject bundle = new JSObject();
        bundle.put("assetPresent", ServerBundleDeployer.assetPresent(getContext()));
        bundle.put("hasKey", BundleKeyVault.hasKey(getContext()));
        bundle.put("keyFingerprint", BundleKeyVault.fingerprint(getContext()));
        bundle.put("lastDeploy", ServerBundleDeployer.lastDeploy(getContext()));
        JSObject ret = new JSObject();
        ret.put("installed", TermuxCommandRunner.isInstalled(getContext()));
        ret.put("termuxVersion", TermuxCommandRunner.termuxVersion(getContext()));
        ret.put("permission", TermuxCommandRunner.hasPermission(getContext()));
        ret.put("config", BridgeConfig.load(getContext()).toJson());
        // state is the last record saved by the watchdog's ticks, returned as it was stored.
        ret.put("state", BridgeConfig.loadState(getContext()));
        ret.put("bundle", bundle);
        call.resolve(ret);
    }

    @PluginMethod
    public void setConfig(PluginCall call) {
        // Loading before applying makes this a merge: fields missing from the call data keep their
        // saved values. In the tests an out-of-range port 70000 leaves the saved 8787.
        BridgeConfig cfg = BridgeConfig.load(getContext());
        cfg.apply(call.getData());
        cfg.save(getContext());
        // Turning it off needs no call: the service stops itself once it reads watchdog off.
        if (cfg.watchdog) TermuxWatchdogService.start(getContext(), "com.obdano.agent.bridge.START");
        call.resolve(toJs(cfg.toJson()));
    }

    @PluginMethod
    public void runAction(PluginCall call) {
        // A missing or empty action is rejected before anything is queued, so nothing reaches
        // Termux.
        String action = call.getString("action");
        if (action == null || action.isEmpty()) {
            call.reject("ACTION_REQUIRED");
            return;
        }
        // The config is loaded inside the task, so the action uses the settings in force when it
        // runs, not when it was called.
        worker.execute(() -> call.resolve(toJs(TermuxCommandRunner.run(
            getContext(), action, BridgeConfig.load(getContext()), ACTION_TIMEOUT_MS).toJson())));
    }

    @PluginMethod
    public void probe(PluginCall call) {
        worker.execute(() -> {
            // The URL comes from the saved config, so a port change through setConfig redirects
            // the next probe.
            call.resolve(toJs(HttpProbe.get(
                BridgeConfig.load(getContext()).localHealthUrl(), PROBE_TIMEOUT_MS).toJson()));
        });
    }

    @PluginMethod
    public void openTermux(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("opened", TermuxCommandRunner.openTermux(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void setBundleKey(PluginCall call) {
        // Only null is rejected here; an empty or malformed string reaches sealKey, which throws
        // its own code.
        String key = call.getString("key");
        if (key == null) {
            call.reject("KEY_REQUIRED");
            return;
        }
        try {
            JSObject ret = new JSObject();
            // sealKey returns the fingerprint of the stored key, which becomes the only field of
            // the answer.
            ret.put("fingerprint", BundleKeyVault.sealKey(getContext(), key));
            call.resolve(ret);
        } catch (Exception e) {
            // sealKey throws its code (INVALID_BUNDLE_KEY, INVALID_KEY_LEN, ...) as the message.
            call.reject(String.valueOf(e.getMessage()), e);
        }
    }

    @PluginMethod
    public void clearBundleKey(PluginCall call) {
        // Resolves with no data once the stored key is removed; afterwards getStatus reports
        // hasKey false.
        BundleKeyVault.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void deployBundle(PluginCall call) {
        // force defaults to false, so an unchanged bundle can be answered as already deployed
        // instead of unpacked again.
        boolean force = call.getBoolean("force", false);
        worker.execute(() -> call.resolve(toJs(ServerBundleDeployer.deploy(
            getContext(), BridgeConfig.load(getContext()), force).toJson())));
    }

    /**
     * Converts an org.json object for the bridge; if the conversion fails, the call resolves with
     * an empty object rather than being rejected.
     */
    private static JSObject toJs(JSONObject o) {
        try {
            return JSObject.fromJSONObject(o);
        } catch (JSONException e) {
            return new JSObject();
        }
    }
}
