/*
 * Robolectric tests for TermuxWatchdogService. Each test writes a BridgeConfig from JSON and saves
 * it, builds the service with the START action, and then checks one of its outputs: the state that
 * BridgeConfig.loadState reads back, the foreground notification, the wake lock, the loop thread,
 * a scheduled alarm, or the service start caused by a broadcast. Termux commands run through the
 * TermuxStub that the @Before sets up, so a tick that waits on a command gets its answer.
 */
package com.obdano.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.obdano.agent.stubs.PageDriver;
import com.obdano.agent.stubs.TermuxStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TermuxWatchdogServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private TermuxStub termux;

  @Before
  public void device() throws Exception {
    // RUN_COMMAND is granted and no signing certificate is set; each test gets a fresh Termux home
    // folder to write scripts into.
    termux = PageDriver.device(true, null);
  }

  /**
   * Each call starts from a new BridgeConfig, so keys left out of the JSON take their defaults
   * rather than values from an earlier call in the same test.
   */
  private BridgeConfig config(String json) throws Exception {
    BridgeConfig cfg = new BridgeConfig();
    cfg.apply(new JSONObject(json));
    cfg.save(app);
    return cfg;
  }

  private ServiceController<TermuxWatchdogService> service() {
    return Robolectric.buildService(TermuxWatchdogService.class,
        new Intent(app, TermuxWatchdogService.class).setAction("com.obdano.agent.bridge.START")).create();
  }

  /**
   * The tick runs on a separate thread while this thread serves the Termux intents it starts; the
   * test requires tick to return true, then reads back the state it saved.
   */
  private JSONObject tick() throws Exception {
    TermuxWatchdogService s = service().get();
    assertTrue(termux.runWhileServing(s::tick));
    return BridgeConfig.loadState(app);
  }

  @Test
  public void aTickWithTheServerUpSavesUp() throws Exception {
    HttpServer server = TermuxBridgePluginTest.healthServer();
    try {
      // The config points at the port of a live health server, so the local check succeeds and
      // reports a latency.
      config("{\"watchdog\":true,\"port\":" + server.getAddress().getPort() + "}");
      JSONObject state = tick();
      assertEquals("UP", state.getJSONObject("local").getString("code"));
      assertTrue(state.getJSONObject("local").has("latencyMs"));
      assertFalse(state.has("ensure"));
      assertTrue(state.getLong("at") > 0);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void aTickWithTheServerDownRunsEnsureOnlyWithAutoRestart() throws Exception {
    // Nothing listens on port 1, so the local and public checks both give DOWN; autoRestart false
    // must keep the tick from running ensure.
    config("{\"watchdog\":true,\"port\":1,\"autoRestart\":false,\"publicBaseUrl\":\"http://127.0.0.1:1\"}");
    JSONObject state = tick();
    assertEquals("DOWN", state.getJSONObject("local").getString("code"));
    assertEquals("DOWN", state.getJSONObject("public").getString("code"));
    assertFalse(state.has("ensure"));

    // The script echoes an OBDANO_STATUS line whose code is STARTED_ followed by its first
    // argument, so STARTED_ensure shows the watchdog passed the action ensure.
    TermuxBridgePluginTest.write(new File(termux.home, "autojob/scripts/termux-supervisor.sh"),
        "echo \"OBDANO_STATUS {\\\"ok\\\":true,\\\"code\\\":\\\"STARTED_$1\\\"}\"\n");
    // autoRestart is left out here, so its default must allow the restart.
    config("{\"watchdog\":true,\"port\":1}");
    JSONObject ensure = tick().getJSONObject("ensure");
    assertEquals("STARTED_ensure", ensure.getString("code"));
    assertEquals("ensure", ensure.getString("action"));
  }

  @Test
  public void stopsWhenOffAndSpeaksTheConfiguredLanguage() throws Exception {
    config("{\"watchdog\":false,\"locale\":\"en\"}");
    // The arguments are flags 0 and start id 1; with watchdog false the service must stop itself.
    TermuxWatchdogService s = service().startCommand(0, 1).get();
    assertTrue(shadowOf(s).isStoppedBySelf());
    // A foreground notification is posted even on this path, and its text follows the locale in
    // the config.
    assertEquals("The server is down", text(shadowOf(s).getLastForegroundNotification()));
    assertNull(ShadowPowerManager.getLatestWakeLock());

    config("{\"watchdog\":false,\"locale\":\"ar\"}");
    assertEquals("الخادم متوقف", text(shadowOf(service().startCommand(0, 1).get()).getLastForegroundNotification()));
  }

  private static String text(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void holdsAWakeLockAndOneLoopWhileItRuns() throws Exception {
    config("{\"watchdog\":true,\"autoRestart\":false,\"port\":1,\"intervalMs\":60000}");
    // The second start, with id 2, must reuse the running loop instead of starting another
    // obdano-watchdog thread.
    ServiceController<TermuxWatchdogService> c = service().startCommand(0, 1);
    c.startCommand(0, 2);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals("one loop", 1, Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.isAlive() && "obdano-watchdog".equals(t.getName())).count());
    // Destroying the service must release the wake lock that the start took.
    c.destroy();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void taskRemovalSchedulesTheRestartBroadcast() throws Exception {
    config("{\"watchdog\":true}");
    service().get().onTaskRemoved(new Intent());
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // The alarm's PendingIntent holds the restart intent; sending it by hand stands for the alarm
    // firing.
    Intent restart = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(BridgeRestartReceiver.ACTION_RESTART, restart.getAction());
    app.sendBroadcast(restart);
    ShadowLooper.idleMainLooper();
    assertEquals(TermuxWatchdogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void bootStartsTheWatchdogOnlyWhenBothFlagsAreOn() throws Exception {
    // With startOnBoot false, a boot broadcast must start nothing even though the watchdog is on.
    config("{\"watchdog\":true,\"startOnBoot\":false}");
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(app).getNextStartedService());

    config("{\"watchdog\":true}");
    // TIME_SET is sent straight to BridgeBootReceiver with the flags on, and it must still start
    // nothing, so the receiver checks the action.
    app.sendBroadcast(new Intent("android.intent.action.TIME_SET").setClass(app, BridgeBootReceiver.class));
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(app).getNextStartedService());
    // Sent without a target, this reaches the receiver only if it is registered for
    // QUICKBOOT_POWERON; startOnBoot left out defaults to on here.
    app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
    ShadowLooper.idleMainLooper();
    assertEquals(TermuxWatchdogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
