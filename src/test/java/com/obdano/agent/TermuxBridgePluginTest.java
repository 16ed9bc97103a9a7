/*
 * Drives the TermuxBridge plugin through PageDriver with a Termux stub: status, config merging and
 * watchdog start, supervisor actions, health probes against a local HTTP server, sealing a bundle
 * key, deploying a real encrypted tar, and refusal without permission or without Termux. call,
 * data and error unwrap the plugin's answer, and other test classes reuse them. Each test launches
 * first, which also sets whether the run-command permission is granted.
 */
package com.obdano.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obdano.agent.stubs.PageDriver;
import com.obdano.agent.stubs.TermuxStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermuxBridgePluginTest {
  /**
   * The stub returned by device(), which gives the Termux home directory and takes the intents
   * sent to it.
   */
  private TermuxStub termux;

  private void launch(boolean granted) throws Exception {
    termux = PageDriver.device(granted, null);
    PageDriver.launch();
  }

  static JSONObject call(String method, String options) throws Exception {
    return PageDriver.call("TermuxBridge", method, new JSONObject(options));
  }

  /**
   * Asserts success and returns the data part, which is null when the call resolved with nothing.
   */
  static JSONObject data(String method, String options) throws Exception {
    JSONObject answer = call(method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  /**
   * Asserts failure and returns the reject message, which is the plugin's error code.
   */
  static String error(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** A local server whose /health answers 200. */
  static HttpServer healthServer() throws Exception {
    // Port 0 picks a free port; tests read it back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A length of -1 sends no body with the 200.
    server.createContext("/health", x -> { x.sendResponseHeaders(200, -1); x.close(); });
    server.start();
    return server;
  }

  @Test
  public void statusShowsTermuxTheConfigAndTheBundle() throws Exception {
    launch(true);
    JSONObject s = data("getStatus", "{}");
    assertTrue(s.getBoolean("installed"));
    assertEquals(TermuxStub.VERSION, s.getString("termuxVersion"));
    assertTrue(s.getBoolean("permission"));
    // A fresh config has port 8787.
    assertEquals(8787, s.getJSONObject("config").getInt("port"));
    assertFalse(s.getJSONObject("bundle").getBoolean("hasKey"));
    assertTrue(data("openTermux", "{}").getBoolean("opened"));
    // openTermux must have launched an activity in Termux's package.
    assertEquals(TermuxStub.PACKAGE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void setConfigMergesSavesAndStartsTheWatchdog() throws Exception {
    launch(true);
    List<Intent> started = new ArrayList<>();
    // Intents that the stub hands on are collected, so the watchdog start shows up in this list.
    termux.others = started::add;
    // Port 70000 is out of range and leaves 8787, the trailing slash is dropped from
    // publicBaseUrl, and watchdog stays off, so nothing is started.
    JSONObject cfg = data("setConfig", "{\"port\":70000,\"locale\":\"en\",\"publicBaseUrl\":\"https://x.example/\"}");
    assertEquals(8787, cfg.getInt("port"));
    assertEquals("https://x.example", cfg.getString("publicBaseUrl"));
    assertTrue(started.isEmpty());
    // The second call merges: the locale "en" from the first call survives, and watchdog on starts
    // the service.
    data("setConfig", "{\"watchdog\":true,\"port\":9000}");
    BridgeConfig saved = BridgeConfig.load(RuntimeEnvironment.getApplication());
    assertEquals(9000, saved.port);
    assertEquals("en", saved.locale);
    assertTrue(saved.watchdog);
    assertEquals(TermuxWatchdogService.class.getName(), started.get(0).getComponent().getClassName());
  }

  @Test
  public void runActionRunsTheSupervisorInTermux() throws Exception {
    launch(true);
    assertEquals("ACTION_REQUIRED", error(call("runAction", "{}")));
    // Before the supervisor script exists, the action reports PROJECT_NOT_FOUND.
    assertEquals("PROJECT_NOT_FOUND", data("runAction", "{\"action\":\"status\"}").getString("code"));
    // The script prints noise and then one OBDANO_STATUS line; only that JSON is read, and $1 is
    // the action, so the code becomes READY_status.
    write(new File(termux.home, "autojob/scripts/termux-supervisor.sh"),
        "echo noise\necho \"OBDANO_STATUS {\\\"ok\\\":true,\\\"code\\\":\\\"READY_$1\\\"}\"\n");
    JSONObject r = data("runAction", "{\"action\":\"status\"}");
    assertEquals("READY_status", r.getString("code"));
    assertTrue(r.getBoolean("ok"));
  }

  @Test
  public void probeAsksTheLocalHealthUrl() throws Exception {
    launch(true);
    HttpServer server = healthServer();
    // Pointing the port at the test server makes the local health URL reach it.
    data("setConfig", "{\"port\":" + server.getAddress().getPort() + "}");
    try {
      assertEquals("UP", data("probe", "{}").getString("code"));
    } finally {
      server.stop(0);
    }
    // Once the server has stopped, the same URL must report DOWN with ok false.
    JSONObject down = data("probe", "{}");
    assertEquals("DOWN", down.getString("code"));
    assertFalse(down.getBoolean("ok"));
  }

  @Test
  public void sealsTheKeyAndDeploysTheBundle() throws Exception {
    launch(true);
    // With no key stored, deploy answers NO_BUNDLE_KEY before it looks for the asset.
    assertEquals("NO_BUNDLE_KEY", data("deployBundle", "{}").getString("code"));
    assertEquals("KEY_REQUIRED", error(call("setBundleKey", "{}")));
    String key = Base64.getEncoder().encodeToString(ServerBundleCryptoTest.KEY);
    String fp = data("setBundleKey", "{\"key\":\"" + key + "\"}").getString("fingerprint");
    assertEquals(ServerBundleCrypto.fingerprint(ServerBundleCryptoTest.KEY), fp);
    // "AAAA" decodes to 3 bytes, so INVALID_KEY_LEN; the check that follows shows the earlier key
    // is still stored.
    assertEquals("INVALID_KEY_LEN", error(call("setBundleKey", "{\"key\":\"AAAA\"}")));
    assertEquals(fp, data("getStatus", "{}").getJSONObject("bundle").getString("keyFingerprint"));
    // A key is present but no asset is installed yet.
    assertEquals("BUNDLE_MISSING", data("deployBundle", "{}").getString("code"));

    File tree = Files.createTempDirectory("bundle").toFile();
    // The manifest's createdAt and fileCount, joined by '#', become the manifestVersion checked
    // below.
    write(new File(tree, "obdano-manifest.json"), "{\"createdAt\":\"2026-12-01\",\"fileCount\":3}");
    write(new File(tree, "scripts/termux-supervisor.sh"), "echo 'OBDANO_STATUS {\"ok\":true,\"code\":\"READY\"}'\n");
    write(new File(tree, "server/index.js"), "require('http');\n");
    write(new File(tree, "server/addons/registry.js"), "module.exports = {};\n");
    File tgz = new File(tree, "server.tgz");
    // The system tar builds the archive; waitFor makes sure it is complete before it is read.
    new ProcessBuilder("tar", "-czf", tgz.getPath(), "-C", tree.getPath(), "obdano-manifest.json", "scripts", "server")
        .inheritIO().start().waitFor();
    // Sealed with the test key and installed at the asset path the deployer reads.
    PageDriver.installAsset("obdano/server.bundle", ServerBundleCryptoTest.seal(Files.readAllBytes(tgz.toPath()), ServerBundleCryptoTest.KEY));

    JSONObject first = data("deployBundle", "{}");
    assertEquals(first.toString(), "DEPLOYED", first.getString("code"));
    assertEquals("2026-12-01#3", first.getString("manifestVersion"));
    // The files are unpacked under autojob in the Termux home.
    assertTrue(new File(termux.home, "autojob/server/addons/registry.js").isFile());
    // The same manifest without force is answered READY_CACHED; force unpacks again.
    assertEquals("READY_CACHED", data("deployBundle", "{\"force\":false}").getString("code"));
    assertEquals("DEPLOYED", data("deployBundle", "{\"force\":true}").getString("code"));

    // A different 32-byte key fails the GCM tag, which deploy reports as BAD_BUNDLE_KEY.
    data("setBundleKey", "{\"key\":\"" + Base64.getEncoder().encodeToString(new byte[32]) + "\"}");
    assertEquals("BAD_BUNDLE_KEY", data("deployBundle", "{}").getString("code"));
    data("clearBundleKey", "{}");
    assertFalse(data("getStatus", "{}").getJSONObject("bundle").getBoolean("hasKey"));
  }

  @Test
  public void refusesWithoutTermuxOrItsPermission() throws Exception {
    launch(false);
    // Without the permission, both actions and deploys are refused as PERMISSION_DENIED.
    assertEquals("PERMISSION_DENIED", data("runAction", "{\"action\":\"ensure\"}").getString("code"));
    assertEquals("PERMISSION_DENIED", data("deployBundle", "{}").getString("code"));
    // Once Termux is removed, status and both refusals switch to NOT_INSTALLED.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(TermuxStub.PACKAGE);
    assertFalse(data("getStatus", "{}").getBoolean("installed"));
    assertEquals("NOT_INSTALLED", data("runAction", "{\"action\":\"ensure\"}").getString("code"));
    assertEquals("NOT_INSTALLED", data("deployBundle", "{}").getString("code"));
  }
}
