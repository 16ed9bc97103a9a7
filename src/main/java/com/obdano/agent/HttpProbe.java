/*
 * Sends one GET and reduces the outcome to an ok flag, a status code string and the elapsed
 * milliseconds, which Result can turn into JSON.
 */
package com.obdano.agent;

import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

/** فحص HTTP بسيط: يُعيد الحالة وزمن الاستجابة. */
final class HttpProbe {
  private HttpProbe() {}

  static final class Result {
    boolean ok;
    long latencyMs;
    String code = "DOWN";

    JSONObject toJson() {
      JSONObject o = new JSONObject();
      try {
        o.put("ok", ok);
        o.put("code", code);
        o.put("latencyMs", latencyMs);
      } catch (Exception ignored) {
      }
      return o;
    }
  }

  static Result get(String urlStr, int timeoutMs) {
    final Result r = new Result();
    long t0 = SystemClock.elapsedRealtime();
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlStr).openConnection();
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      conn.setUseCaches(false);
      conn.setInstanceFollowRedirects(true);
      conn.setRequestProperty("Cache-Control", "no-cache");
      conn.setRequestProperty("User-Agent", "249JOBS-Bridge");
      int code = conn.getResponseCode();
      // The body is read and discarded; statuses of 400 and above come from the error stream,
      // which may be null.
      InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      if (in != null) {
        try (InputStream stream = in) {
          byte[] buf = new byte[512];
          //noinspection StatementWithEmptyBody
          while (stream.read(buf) > 0) {}
        }
      }
      // Only 2xx counts as up: 404 gives ok false and code "HTTP_404", and a redirect that is not
      // followed shows as, for example, "HTTP_301".
      r.ok = code >= 200 && code < 300;
      r.code = r.ok ? "UP" : ("HTTP_" + code);
    } catch (SocketTimeoutException e) {
      // A connect or read timeout reports TIMEOUT; any other failure, a malformed URL included,
      // reports DOWN.
      r.code = "TIMEOUT";
    } catch (Exception e) {
      r.code = "DOWN";
    } finally {
      if (conn != null) conn.disconnect();
      // Latency is set in the finally block, so failures and timeouts also report elapsed time.
      r.latencyMs = SystemClock.elapsedRealtime() - t0;
    }
    return r;
  }
}
