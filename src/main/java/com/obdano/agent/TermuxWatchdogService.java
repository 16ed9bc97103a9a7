/*
 * Runs a foreground service whose own thread probes the local health URL every interval and stores
 * the result, plus an optional public probe, in the saved state. When the local server is down and
 * autoRestart is set, it first deploys the bundle if the asset and a key are both present, then
 * runs the ensure action. The running flag is shared by the main thread and the loop thread and
 * keeps a second start from making a second loop. The loop ends when the config turns the watchdog
 * off or onDestroy interrupts it, and its end always stops the service. Removing the app's task
 * sets an alarm that brings the service back a few seconds later.
 */
package com.obdano.agent;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * المراقب الأصلي: خدمة أمامية تفحص صحة خادم Termux كل intervalMs، وتعيد رفعه عند السقوط
 * (مع نشر الحزمة أولاً إن لزم)، وتحفظ آخر حالة في BridgeConfig.
 */
public class TermuxWatchdogService extends Service {
  private static final String CHANNEL_ID = "obdano_watchdog";
  private static final int NOTIFICATION_ID = 249;
  private static final int PROBE_TIMEOUT_MS = 5000;
  private static final long ENSURE_TIMEOUT_MS = 90_000;
  private static final long RESTART_DELAY_MS = 3000;

  private final AtomicBoolean running = new AtomicBoolean(false);
  private Thread loop;
  private PowerManager.WakeLock wakeLock;

  /**
   * From API 26 a background start must use startForegroundService, which is why onStartCommand
   * calls startForeground before anything else.
   */
  static void start(Context ctx, String action) {
    Intent intent = new Intent(ctx, TermuxWatchdogService.class).setAction(action);
    if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(intent);
    else ctx.startService(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The config is read on every start, so a start that arrives after the watchdog was turned off
    // just shows the notification and stops.
    BridgeConfig cfg = BridgeConfig.load(this);
    // startForegroundService requires startForeground even when the service stops at once.
    startForeground(NOTIFICATION_ID, notification(cfg, false));
    if (!cfg.watchdog) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A second start while the loop runs starts no second loop.
    if (running.compareAndSet(false, true)) {
      if (cfg.holdWakeLock) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obdano:watchdog");
        // Without reference counting, the single release in onDestroy frees the lock however many
        // times it was acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
      }
      // The runner blocks until Termux answers, so the ticks never run on the main thread.
      loop = new Thread(this::runLoop, "obdano-watchdog");
      loop.start();
    }
    // START_STICKY asks the system to recreate the service if it is killed while the loop is
    // running.
    return START_STICKY;
  }

  private void runLoop() {
    try {
      // tick runs before the first sleep, so the first probe happens at once rather than after one
      // interval.
      while (running.get() && tick()) {
        // The interval is read again each round, so a change applies from the next sleep; the
        // floor is 1000 ms, so an interval of 0 still sleeps 1 s.
        Thread.sleep(Math.max(1000L, BridgeConfig.load(this).intervalMs));
      }
    } catch (InterruptedException ignored) {
    } finally {
      // Resetting the flag lets a later start launch a new loop; stopSelf ends the service
      // whichever way the loop ended.
      running.set(false);
      stopSelf();
    }
  }

  /** One round of the watchdog; false once the config has the watchdog off. */
  boolean tick() {
    // A fresh config each round picks up watchdog, autoRestart and URL changes without restarting
    // the service.
    BridgeConfig cfg = BridgeConfig.load(this);
    if (!cfg.watchdog) return false;
    HttpProbe.Result local = HttpProbe.get(cfg.localHealthUrl(), PROBE_TIMEOUT_MS);
    // The saved state is updated rather than rebuilt, so deploy and ensure entries from an earlier
    // failing round stay until they are overwritten.
    JSONObject state = BridgeConfig.loadState(this);
    try {
      state.put("at", System.currentTimeMillis());
      state.put("local", local.toJson());
      // With no public URL, putting null removes any earlier public result from the state.
      state.put("public", cfg.publicBaseUrl.isEmpty()
          ? null : HttpProbe.get(cfg.publicBaseUrl + "/health", PROBE_TIMEOUT_MS).toJson());
      if (!local.ok && cfg.autoRestart) {
        // نشر الحزمة أولاً إن وُجدت مع مفتاحها، ثم رفع الخادم.
        if (cfg.autoDeploy && ServerBundleDeployer.assetPresent(this) && BundleKeyVault.hasKey(this)) {
          // force is false, so a bundle that is already deployed can be skipped before ensure
          // runs.
          state.put("deploy", ServerBundleDeployer.deploy(this, cfg, false).toJson());
        }
        state.put("ensure", TermuxCommandRunner.run(this, "ensure", cfg, ENSURE_TIMEOUT_MS).toJson());
      }
    } catch (JSONException ignored) {
    }
    // A JSONException above is swallowed, so the state is saved with whatever entries were already
    // set.
    BridgeConfig.saveState(this, state);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The same notification id is reused, so the ongoing notification changes to up or down
    // instead of piling up.
    nm.notify(NOTIFICATION_ID, notification(cfg, local.ok));
    return true;
  }

  private Notification notification(BridgeConfig cfg, boolean up) {
    // The language comes from the config, so the title and text switch along with it.
    boolean ar = cfg.isArabic();
    String title = ar ? "مراقب الخادم" : "Server watchdog";
    String text = ar
        ? (up ? "الخادم يعمل" : "الخادم متوقف")
        : (up ? "The server is up" : "The server is down");
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // The channel is created on every build; its name follows the current language.
      nm.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
      b = new Notification.Builder(this, CHANNEL_ID);
    } else {
      b = new Notification.Builder(this);
    }
    return b.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .build();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // إزالة التطبيق من المهام الأخيرة: بث RESTART بعد ثوانٍ يعيد رفع المراقب.
    if (BridgeConfig.load(this).watchdog) {
      Intent restart = new Intent(this, BridgeRestartReceiver.class)
          .setAction(BridgeRestartReceiver.ACTION_RESTART);
      // FLAG_UPDATE_CURRENT makes request code 0 reuse one PendingIntent, so repeated removals
      // keep a single pending restart.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
      PendingIntent pi = PendingIntent.getBroadcast(this, 0, restart, flags);
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
      // The alarm uses elapsed time and wakes the device, firing RESTART_DELAY_MS (3 s) after the
      // task is removed.
      am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + RESTART_DELAY_MS, pi);
    }
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Clearing the flag and interrupting wakes the loop from its sleep, so the thread ends instead
    // of outliving the service.
    running.set(false);
    if (loop != null) loop.interrupt();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    stopForeground(true);
    super.onDestroy();
  }
}
