/*
 * Restarts the watchdog service after a device boot, a quick-boot power-on or an update of this
 * app, but only when the saved config enables both watchdog and startOnBoot.
 */
package com.obdano.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** إقلاع الجهاز/التحديث: يُعيد رفع المراقب لو كان مفعّلاً */
public class BridgeBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // A null intent becomes an empty action and a null action becomes the string "null", so both
    // reach the early return.
    final String action = intent == null ? "" : String.valueOf(intent.getAction());
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
        && !"android.intent.action.QUICKBOOT_POWERON".equals(action)
        && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      return;
    }
    final BridgeConfig cfg = BridgeConfig.load(ctx);
    if (!cfg.watchdog || !cfg.startOnBoot) return;
    try {
      TermuxWatchdogService.start(ctx, "com.obdano.agent.bridge.START");
    } catch (RuntimeException ignored) {
    }
  }
}
