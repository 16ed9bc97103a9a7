/*
 * Deploys an encrypted gzip tar bundle from the app's assets into a Termux directory and reports
 * the outcome as a Result with a short uppercase code. deploy checks that Termux is installed,
 * that permission is granted, that a bundle key is stored and that the asset exists. It then
 * decrypts the asset and derives a manifest id, and skips the work when the stored id and key
 * fingerprint match and the project still answers a status check. Otherwise it exposes the
 * decrypted bytes through BundleOneShotServer and runs a download-and-extract script in Termux. A
 * successful deploy is recorded in private shared preferences, which lastDeploy reads back.
 */
package com.obdano.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;

/**
 * On-device deploy of the encrypted server bundle.
 * <p>Opens the bundle key → decrypts the bundle → serves it once through
 * {@code BundleOneShotServer} → runs {@code curl}/{@code wget} + {@code tar} inside Termux,
 * which fetches the bytes and extracts them into {@code targetDir}.</p>
 */
final class ServerBundleDeployer {
  private static final String ASSET_PATH = "obdano/server.bundle";
  private static final String PREFS = "obdano_bundle_deploy";
  private static final String KEY_LAST = "last_deploy_json";
  /**
   * Bounds the whole Termux script run; the serve window below matches the script's curl
   * --max-time 90.
   */
  private static final long EXTRACT_TIMEOUT_MS = 300_000;
  private static final long SERVE_TIMEOUT_MS = 90_000;

  private ServerBundleDeployer() {}

  /**
   * Opens and immediately closes the asset; any exception, including a missing asset, yields
   * false.
   */
  static boolean assetPresent(Context ctx) {
    try {
      InputStream in = ctx.getAssets().open(ASSET_PATH);
      boolean ok = in != null;
      if (in != null) in.close();
      return ok;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Gives an empty object when nothing is stored or the stored text does not parse, so callers can
   * rely on optString defaults.
   */
  static JSONObject lastDeploy(Context ctx) {
    String raw = prefs(ctx).getString(KEY_LAST, null);
    if (raw == null) return new JSONObject();
    try {
      return new JSONObject(raw);
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * Failures are turned into code and detail rather than thrown; every return path sets ms from
   * t0.
   */
  static Result deploy(Context ctx, BridgeConfig cfg, boolean force) {
    long t0 = SystemClock.elapsedRealtime();
    Result out = new Result();
    Context app = ctx.getApplicationContext();
    out.targetDir = resolveTargetDir(cfg);

    if (!TermuxCommandRunner.isInstalled(app)) {
      out.code = "NOT_INSTALLED";
      out.ms = elapsed(t0);
      return out;
    }
    if (!TermuxCommandRunner.hasPermission(app)) {
      out.code = "PERMISSION_DENIED";
      out.ms = elapsed(t0);
      return out;
    }
    if (!BundleKeyVault.hasKey(app)) {
      out.code = "NO_BUNDLE_KEY";
      out.ms = elapsed(t0);
      return out;
    }
    if (!assetPresent(app)) {
      out.code = "BUNDLE_MISSING";
      out.ms = elapsed(t0);
      return out;
    }

    // Declared outside the try so the finally block can zero it whatever path is taken.
    byte[] key = null;
    try {
      key = BundleKeyVault.openKey(app);
      out.keyFingerprint = ServerBundleCrypto.fingerprint(key);
      byte[] aead = readAsset(app);
      byte[] gz = ServerBundleCrypto.open(aead, key);
      String manifestId = manifestIdFromGzipTar(gz);

      // The cache only applies when all three match. For example, a stored manifestId "C#42" with
      // the same fingerprint and a project that is still present returns READY_CACHED without
      // serving anything; force bypasses this check.
      if (!force) {
        JSONObject last = lastDeploy(app);
        if (manifestId.equals(last.optString("manifestId", ""))
            && out.keyFingerprint.equals(last.optString("keyFingerprint", ""))
            && projectReady(app, cfg)) {
          out.ok = true;
          out.code = "READY_CACHED";
          out.manifestVersion = manifestId;
          out.ms = elapsed(t0);
          return out;
        }
      }

      // try-with-resources closes the server once the Termux command has returned and
      // awaitDelivered has been called.
      try (BundleOneShotServer.Handle h = BundleOneShotServer.start(gz, SERVE_TIMEOUT_MS)) {
        String cmd = buildExtractCommand(h.url(), out.targetDir);
        TermuxCommandRunner.Result tr = TermuxCommandRunner.runRaw(app, cmd, EXTRACT_TIMEOUT_MS);
        h.awaitDelivered(1000);

        JSONObject st = tr.status;
        // Success is judged only from the parsed status line, because the script exits 0 even on
        // failure.
        if (st != null && st.optBoolean("ok", false) && "DEPLOYED".equals(st.optString("code", ""))) {
          out.ok = true;
          out.code = "DEPLOYED";
          out.manifestVersion = manifestId;
          persistDeploy(app, manifestId, out.keyFingerprint, out.targetDir);
        } else if ("NO_RESULT".equals(tr.code) || "START_BLOCKED".equals(tr.code)
            || "START_FAILED".equals(tr.code)
            || "EXTERNAL_APPS_DISABLED".equals(tr.code)
            || "PERMISSION_DENIED".equals(tr.code)) {
          // Runner-level codes for launch or permission problems are passed through with only the
          // runner's error message.
          out.code = tr.code;
          out.detail = tr.errmsg;
        } else {
          // An empty runner code becomes DEPLOY_FAILED; detail takes the first non-empty of
          // errmsg, stderr and the status error.
          out.code = tr.code.isEmpty() ? "DEPLOY_FAILED" : tr.code;
          out.detail = firstNonEmpty(tr.errmsg, tr.stderr, st != null ? st.optString("error") : "");
        }
      }
    } catch (IllegalStateException e) {
      // String.valueOf turns a null message into "null", so the null and "null" checks both lead
      // to DEPLOY_ERROR.
      String msg = String.valueOf(e.getMessage());
      if (msg == null || msg.isEmpty() || "null".equals(msg)) {
        out.code = "DEPLOY_ERROR";
      } else if (msg.matches("[A-Z][A-Z0-9_]{2,}")) {
        out.code = msg;
      } else {
        out.code = "DEPLOY_ERROR";
        out.detail = msg;
      }
    } catch (IllegalArgumentException e) {
      String msg = String.valueOf(e.getMessage());
      // Any message that is not code-shaped is reported as INVALID_BUNDLE_KEY, and the raw message
      // is kept as detail.
      out.code = (msg != null && msg.matches("[A-Z][A-Z0-9_]{2,}")) ? msg : "INVALID_BUNDLE_KEY";
      out.detail = msg != null ? msg : "";
    } catch (AEADBadTagException e) {
      // A failed AEAD tag check means the key does not authenticate the bundle bytes.
      out.code = "BAD_BUNDLE_KEY";
      out.detail = "authentication failed";
    } catch (Exception e) {
      String msg = String.valueOf(e.getMessage());
      // These crypto-layer messages describe key or blob format problems, so they share the
      // BAD_BUNDLE_KEY code.
      if ("BLOB_TOO_SHORT".equals(msg) || "BAD_MAGIC".equals(msg) || "INVALID_KEY_LEN".equals(msg)) {
        out.code = "BAD_BUNDLE_KEY";
        out.detail = msg;
      } else {
        out.code = "DEPLOY_ERROR";
        out.detail = msg;
      }
    } finally {
      if (key != null) Arrays.fill(key, (byte) 0);
    }
    out.ms = elapsed(t0);
    return out;
  }

  static String buildExtractCommand(String url, String targetDir) {
    // The target path and URL are escaped by the runner's helpers before being spliced into the
    // script.
    String dest = TermuxCommandRunner.shPath(targetDir);
    String safeUrl = TermuxCommandRunner.shQuote(url);
    // The script runs under set -u without -e, so every step guards itself. fail() prints a
    // OBDANO_STATUS line and exits 0, which means the outcome travels in that line and not in the
    // exit code.
    return
        "set -uo pipefail; "
            + "DEST=" + dest + "; "
            + "URL=" + safeUrl + "; "
            + "TMP=\"${TMPDIR:-/data/data/com.termux/files/usr/tmp}/obdano-server-$$.tgz\"; "
            + "trap 'rm -f \"$TMP\"' EXIT; "
            + "fail() { echo \"OBDANO_STATUS {\\\"v\\\":1,\\\"ok\\\":false,\\\"code\\\":\\\"$1\\\"}\"; exit 0; }; "
            + "mkdir -p \"$DEST\" \"$(dirname \"$TMP\")\" || fail DEPLOY_FAILED; "
            + "if ! command -v curl >/dev/null 2>&1 && ! command -v wget >/dev/null 2>&1; then "
            + "  pkg update -y >/dev/null 2>&1 || true; "
            + "  pkg install -y curl >/dev/null 2>&1 || pkg install -y wget >/dev/null 2>&1 || true; "
            + "fi; "
            + "if command -v curl >/dev/null 2>&1; then curl -fsS --max-time 90 \"$URL\" -o \"$TMP\" || fail DEPLOY_FAILED; "
            + "elif command -v wget >/dev/null 2>&1; then wget -q -O \"$TMP\" \"$URL\" || fail DEPLOY_FAILED; "
            + "else fail CURL_MISSING; fi; "
            + "tar -xzf \"$TMP\" -C \"$DEST\" || fail DEPLOY_FAILED; "
            + "rm -f \"$TMP\"; "
            + "chmod +x \"$DEST/scripts/\"*.sh 2>/dev/null || true; "
            + "test -f \"$DEST/scripts/termux-supervisor.sh\" || fail PROJECT_NOT_FOUND; "
            + "test -f \"$DEST/server/index.js\" || fail PROJECT_NOT_FOUND; "
            + "test -f \"$DEST/server/addons/registry.js\" || fail PROJECT_NOT_FOUND; "
            + "echo 'OBDANO_STATUS {\"v\":1,\"ok\":true,\"code\":\"DEPLOYED\"}'";
  }

  /**
   * A null, blank or whitespace-only projectDir falls back to "~/autojob"; otherwise the trimmed
   * value is used.
   */
  static String resolveTargetDir(BridgeConfig cfg) {
    if (cfg != null && cfg.projectDir != null && !cfg.projectDir.trim().isEmpty()) {
      return cfg.projectDir.trim();
    }
    return "~/autojob";
  }

  private static boolean projectReady(Context ctx, BridgeConfig cfg) {
    // Only counts as not ready when no status line came back and the code is PROJECT_NOT_FOUND;
    // any other failed status run still counts as ready.
    TermuxCommandRunner.Result r = TermuxCommandRunner.run(ctx, "status", cfg, 20000);
    return r.status != null || !"PROJECT_NOT_FOUND".equals(r.code);
  }

  private static byte[] readAsset(Context ctx) throws Exception {
    try (InputStream in = ctx.getAssets().open(ASSET_PATH);
         ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(16384, in.available()))) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) >= 0) bo.write(buf, 0, n);
      return bo.toByteArray();
    }
  }

  /**
   * When the first tar entry is {@code obdano-manifest.json}, builds the id from its createdAt +
   * fileCount without a full extract; otherwise falls back to a hash of the archive.
   */
  static String manifestIdFromGzipTar(byte[] gz) throws Exception {
    // Reads only the first 512-byte tar header: the name is bytes 0–99 and the size is octal text
    // at offset 124. Example: "00000001750" parses as 1000 bytes of manifest body. If createdAt is
    // "C" and fileCount is 42, the id is "C#42". Without createdAt, the first 12 hex chars of the
    // body's SHA-256 are used; a different first entry gives 16 hex chars of the whole archive's
    // hash.
    try (GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(gz))) {
      byte[] hdr = readFully(gin, 512);
      if (hdr.length < 512) throw new IllegalStateException("BAD_TAR");
      String name = new String(hdr, 0, 100, StandardCharsets.UTF_8).replace("\0", "").trim();
      if (!"obdano-manifest.json".equals(name)) {
        return sha256Hex(gz).substring(0, 16);
      }
      String sizeOctal = new String(hdr, 124, 11, StandardCharsets.US_ASCII).replace("\0", "").trim();
      int size = Integer.parseInt(sizeOctal.isEmpty() ? "0" : sizeOctal, 8);
      byte[] body = readFully(gin, size);
      JSONObject mf = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String created = mf.optString("createdAt", "");
      int fileCount = mf.optInt("fileCount", 0);
      return (created.isEmpty() ? sha256Hex(body).substring(0, 12) : created) + "#" + fileCount;
    }
  }

  /**
   * Returns a shorter copy if the stream ends early, so callers can detect truncation by length.
   */
  private static byte[] readFully(InputStream in, int n) throws Exception {
    byte[] buf = new byte[n];
    int off = 0;
    while (off < n) {
      int r = in.read(buf, off, n - off);
      if (r < 0) break;
      off += r;
    }
    return off == n ? buf : Arrays.copyOf(buf, off);
  }

  /**
   * Produces 64 lowercase hex characters, formatted with Locale.ROOT so digits stay ASCII.
   */
  private static String sha256Hex(byte[] data) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] h = md.digest(data);
    StringBuilder sb = new StringBuilder(h.length * 2);
    for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b));
    return sb.toString();
  }

  /**
   * Stores the fields the cache check compares plus targetDir and a wall-clock time; apply writes
   * asynchronously, and JSON errors are ignored.
   */
  private static void persistDeploy(Context ctx, String manifestId, String fp, String targetDir) {
    try {
      JSONObject j = new JSONObject();
      j.put("manifestId", manifestId);
      j.put("keyFingerprint", fp);
      j.put("targetDir", targetDir);
      j.put("at", System.currentTimeMillis());
      prefs(ctx).edit().putString(KEY_LAST, j.toString()).apply();
    } catch (Exception ignored) {
    }
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static long elapsed(long t0) {
    return SystemClock.elapsedRealtime() - t0;
  }

  /**
   * Returns an empty string when every part is null or empty.
   */
  private static String firstNonEmpty(String... parts) {
    for (String p : parts) {
      if (p != null && !p.isEmpty()) return p;
    }
    return "";
  }

  /**
   * String fields default to empty so toJson never writes null; detail is omitted when empty.
   */
  static final class Result {
    boolean ok;
    String code = "";
    String targetDir = "";
    String manifestVersion = "";
    String keyFingerprint = "";
    String detail = "";
    long ms;

    JSONObject toJson() {
      JSONObject o = new JSONObject();
      try {
        o.put("ok", ok);
        o.put("code", code);
        o.put("targetDir", targetDir);
        o.put("manifestVersion", manifestVersion);
        o.put("keyFingerprint", keyFingerprint);
        o.put("ms", ms);
        if (!detail.isEmpty()) o.put("detail", detail);
      } catch (Exception ignored) {
      }
      return o;
    }
  }
}
