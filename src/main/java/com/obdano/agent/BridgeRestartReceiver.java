/*
 * Restarts the watchdog service on any broadcast it receives, whatever its action, whenever the
 * saved config enables watchdog; unlike the boot receiver it ignores startOnBoot.
 */
package com.obdano.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يُعاد رفع المراقب فور استلام البث طالما الميزة مفعّلة. */
public class BridgeRestartReceiver extends BroadcastReceiver {
  static final String ACTION_RESTART = "com.obdano.agent.bridge.RESTART";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (ctx == null) return;
    final BridgeConfig cfg = BridgeConfig.load(ctx);
    if (!cfg.watchdog) return;
    try {
      TermuxWatchdogService.start(ctx, "com.obdano.agent.bridge.START");
    } catch (RuntimeException ignored) {
    }
  }
}
