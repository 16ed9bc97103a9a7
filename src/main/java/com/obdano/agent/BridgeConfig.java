/*
 * Holds the watchdog settings and a separate last-state JSON object, both stored as JSON strings
 * in one private preferences file. load starts from the field defaults and overlays whatever keys
 * the stored config holds; save writes toJson, so a load after a save gets back every field. The
 * receivers and the activity each do a fresh load to read flags such as watchdog and startOnBoot.
 */
package com.obdano.agent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** إعدادات المراقب المحلي + آخر حالة (تُحفظ في التفضيلات). */
final class BridgeConfig {
  private static final String PREFS = "obdano_termux_bridge";
  private static final String KEY_CONFIG = "config";
  private static final String KEY_STATE = "state";

  boolean watchdog = false; // تشغيل مراقبة Termux
  boolean autoRestart = true; // إعادة التشغيل عند التعطّل
  boolean manageTunnel = true; // إدارة النفق أيضاً
  boolean startOnBoot = true; // إعادة الرفع بعد إقلاع الجهاز
  boolean holdWakeLock = true; // إبقاء الجهاز صاحياً أثناء المراقبة
  boolean autoDeploy = true;
  long intervalMs = 4000L;
  int port = 8787;
  String publicBaseUrl = "";
  String projectDir = "";
  String locale = "ar";

  String localHealthUrl() {
    return "http://127.0.0.1:" + port + "/health";
  }

  boolean isArabic() {
    // Anything not starting with "en" counts as Arabic, null included: "en-US" gives false, "fr"
    // gives true.
    return locale == null || !locale.toLowerCase(Locale.ROOT).startsWith("en");
  }

  static BridgeConfig load(Context ctx) {
    BridgeConfig c = new BridgeConfig();
    String raw = prefs(ctx).getString(KEY_CONFIG, null);
    // With no stored config every field keeps its default, so watchdog stays off.
    if (raw == null) return c;
    try {
      // Only the JSON parse can throw here, and it throws before apply runs, so a corrupt string
      // yields the untouched defaults.
      c.apply(new JSONObject(raw));
    } catch (JSONException ignored) {
    }
    return c;
  }

  void save(Context ctx) {
    // The write is asynchronous, but a load in the same process right after still sees the new
    // value through the in-memory preferences cache.
    prefs(ctx).edit().putString(KEY_CONFIG, toJson().toString()).apply();
  }

  void apply(JSONObject o) {
    if (o == null) return;
    // Absent keys keep the current value, so a partial object changes only the fields it names.
    watchdog = o.optBoolean("watchdog", watchdog);
    autoRestart = o.optBoolean("autoRestart", autoRestart);
    manageTunnel = o.optBoolean("manageTunnel", manageTunnel);
    startOnBoot = o.optBoolean("startOnBoot", startOnBoot);
    holdWakeLock = o.optBoolean("holdWakeLock", holdWakeLock);
    autoDeploy = o.optBoolean("autoDeploy", autoDeploy);
    long interval = o.optLong("intervalMs", intervalMs);
    // Non-positive intervals are ignored: 0 or -5 leaves intervalMs as it was.
    if (interval > 0) intervalMs = interval;
    int p = o.optInt("port", port);
    // Ports outside 1..65535 are ignored: 70000 keeps the previous port.
    if (p > 0 && p < 65536) port = p;
    // has() guards the string fields so a missing key does not blank them; present values are
    // normalised, with trailing slashes stripped and projectDir trimmed.
    if (o.has("publicBaseUrl")) publicBaseUrl = stripSlash(o.optString("publicBaseUrl", ""));
    if (o.has("projectDir")) projectDir = o.optString("projectDir", "").trim();
    if (o.has("locale")) locale = o.optString("locale", locale);
  }

  JSONObject toJson() {
    JSONObject o = new JSONObject();
    try {
      o.put("watchdog", watchdog);
      o.put("autoRestart", autoRestart);
      o.put("manageTunnel", manageTunnel);
      o.put("startOnBoot", startOnBoot);
      o.put("holdWakeLock", holdWakeLock);
      o.put("autoDeploy", autoDeploy);
      o.put("intervalMs", intervalMs);
      o.put("port", port);
      o.put("publicBaseUrl", publicBaseUrl);
      o.put("projectDir", projectDir);
      o.put("locale", locale);
    } catch (JSONException ignored) {
    }
    return o;
  }

  // ── الحالة الأخيرة ─────────────────────────────────────
  static JSONObject loadState(Context ctx) {
    String raw = prefs(ctx).getString(KEY_STATE, null);
    // Missing or unparsable state yields an empty object, never null.
    if (raw == null) return new JSONObject();
    try {
      return new JSONObject(raw);
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  static void saveState(Context ctx, JSONObject state) {
    prefs(ctx).edit().putString(KEY_STATE, state.toString()).apply();
  }

  static String stripSlash(String u) {
    // Trims first, then removes every trailing slash: " /api// " becomes "/api", and null becomes
    // "".
    String s = u == null ? "" : u.trim();
    while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    return s;
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
