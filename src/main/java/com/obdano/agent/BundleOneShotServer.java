/*
 * Serves one byte payload to one local HTTP client: start binds a loopback socket on a free port,
 * spawns a daemon thread that accepts a single connection, and returns a Handle carrying the port
 * and a random 32-hex-character path token. The thread answers 200 with the payload only if the
 * request line is a GET for that exact token, otherwise 403, and either way it then closes the
 * listening socket, so no second connection is accepted. The shared AtomicBoolean tells the caller
 * through awaitDelivered whether the 200 response was written.
 */
package com.obdano.agent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * خادم استجابة لمرة واحدة على localhost.
 *
 * الخادم يقبل طلباً واحداً بمسار عشوائي، يُطابق GET الأول المسار، يُسلّم الحمولة،
 * ويُغلق. المسار العشوائي يمنع أي عملية محلية أخرى من طلب الحمولة.
 */
final class BundleOneShotServer {
  private BundleOneShotServer() {}

  static final class Handle implements AutoCloseable {
    final int port;
    final String token;
    private final Thread thread;
    private final ServerSocket server;
    private final AtomicBoolean delivered;

    Handle(int port, String token, Thread thread, ServerSocket server, AtomicBoolean delivered) {
      this.port = port;
      this.token = token;
      this.thread = thread;
      this.server = server;
      this.delivered = delivered;
    }

    String url() {
      return "http://127.0.0.1:" + port + "/" + token;
    }

    /** ينتظر التسليم حتى مهلة. يُعيد true إذا سُلّمت الحمولة فعلاً. */
    boolean awaitDelivered(long timeoutMs) throws InterruptedException {
      // join can return on timeout while the thread is still waiting, in which case this reports
      // false until a delivery actually completes.
      thread.join(timeoutMs);
      return delivered.get();
    }

    /** إغلاق قسري بعد استنفاد المهلة أو الإلغاء. */
    @Override
    public void close() {
      try {
        // Closing the socket unblocks a pending accept, which throws inside serveOnce and is
        // swallowed there, so the thread exits.
        server.close();
      } catch (Exception ignored) {}
      thread.interrupt();
    }
  }

  /**
   * يبدأ الخادم وينتظر اتصالاً واحداً لمهلة قصوى (بالملّي ثانية) ثم يغلق تلقائياً.
   * يُرجع مقبضاً: url() يحوي المسار العشوائي، awaitDelivered() لمعرفة التسليم.
   */
  static Handle start(byte[] payload, long acceptTimeoutMs) throws Exception {
    final String token = randomToken();
    final ServerSocket server =
        new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    // The accept timeout is clamped to at least 1000 ms and to int range: 500 becomes 1000, 5000
    // stays 5000.
    server.setSoTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(1000, acceptTimeoutMs)));
    final int port = server.getLocalPort();
    final AtomicBoolean delivered = new AtomicBoolean(false);

    Thread t = new Thread(() -> serveOnce(server, token, payload, delivered), "obdano-bundle-oneshot");
    t.setDaemon(true);
    t.start();
    return new Handle(port, token, t, server, delivered);
  }

  private static void serveOnce(
      ServerSocket server, String token, byte[] payload, AtomicBoolean delivered) {
    // Putting the server in the try-with-resources closes the listener after the single accept,
    // whatever its outcome.
    try (ServerSocket ss = server;
        Socket socket = ss.accept()) {
      socket.setSoTimeout(30000);
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
      String requestLine = reader.readLine();
      // تخطٍّ سريع لرؤوس HTTP (نكتفي بسطر الطلب)
      String h;
      while ((h = reader.readLine()) != null && !h.isEmpty()) {}

      OutputStream out = new BufferedOutputStream(socket.getOutputStream());
      boolean valid = requestLine != null
          && requestLine.startsWith("GET /" + token + " ");
      if (!valid) {
        writeResponse(out, 403, "text/plain", "forbidden\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      writeResponse(out, 200, "application/octet-stream", payload);
      // Set only after the write and flush return without throwing, so a failed write leaves
      // delivered false.
      delivered.set(true);
    } catch (SocketTimeoutException ignored) {
      // انتهت مهلة الانتظار دون طلب
    } catch (Exception ignored) {
    }
  }

  private static void writeResponse(OutputStream out, int status, String contentType, byte[] body)
      throws Exception {
    String statusText = status == 200 ? "OK" : "Forbidden";
    StringBuilder sb = new StringBuilder();
    sb.append("HTTP/1.0 ").append(status).append(' ').append(statusText).append("\r\n");
    sb.append("Content-Type: ").append(contentType).append("\r\n");
    sb.append("Content-Length: ").append(body.length).append("\r\n");
    sb.append("Connection: close\r\n\r\n");
    out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    out.write(body);
    out.flush();
  }

  private static String randomToken() {
    byte[] raw = new byte[16];
    new SecureRandom().nextBytes(raw);
    StringBuilder sb = new StringBuilder(32);
    for (byte b : raw) sb.append(String.format(Locale.ROOT, "%02x", b));
    return sb.toString();
  }
}
