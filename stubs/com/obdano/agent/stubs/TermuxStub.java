/*
 * STAND-IN for the Termux app (another app on the device). It plays Termux's RUN_COMMAND service:
 * it takes the intent that TermuxCommandRunner starts, runs the given bash command for real on
 * this machine with HOME, the working folder and TMPDIR in a folder of its own (standing in for
 * /data/data/com.termux/files), and sends stdout, stderr and exitCode back through the intent's
 * PendingIntent, as Termux does. It also makes com.termux installed and grants RUN_COMMAND, as a
 * device would.
 */
package com.obdano.agent.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowLooper;

public final class TermuxStub {
  public static final String PACKAGE = "com.termux";
  public static final String VERSION = "0.118.0";
  private static final String RUN_COMMAND_SERVICE = "com.termux.app.RunCommandService";

  private final Application app;
  /** Stands in for /data/data/com.termux/files/home. */
  public final File home;
  private final File tmp;
  /** Started intents that are not for Termux (the app's own services) go here. */
  public Consumer<Intent> others = intent -> {};

  private TermuxStub(Application app, File files) {
    this.app = app;
    this.home = new File(files, "home");
    this.tmp = new File(files, "usr/tmp");
    home.mkdirs();
    tmp.mkdirs();
  }

  /** Installs Termux and grants RUN_COMMAND when granted; a test may remove the package again. */
  public static TermuxStub install(Application app, boolean granted) throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.versionName = VERSION;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PACKAGE;
    shadowOf(app.getPackageManager()).installPackage(info);
    ComponentName launcher = new ComponentName(PACKAGE, "com.termux.app.TermuxActivity");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    if (granted) shadowOf(app).grantPermissions("com.termux.permission.RUN_COMMAND");
    return new TermuxStub(app, Files.createTempDirectory("termux-files").toFile());
  }

  /**
   * Serves the started intents and runs the main looper until done is true (a waiting call
   * returned) or timeoutMs passed. Call it on the main thread.
   */
  public boolean serveUntil(BooleanSupplier done, long timeoutMs) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      Intent started;
      while ((started = shadowOf(app).getNextStartedService()) != null) {
        ComponentName c = started.getComponent();
        if (c != null && PACKAGE.equals(c.getPackageName()) && RUN_COMMAND_SERVICE.equals(c.getClassName())) {
          runCommand(started);
        } else {
          others.accept(started);
        }
      }
      ShadowLooper.idleMainLooper();
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(5);
    }
  }

  /** Runs a blocking call (one that waits for Termux) on its own thread while serving. */
  public <T> T runWhileServing(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    new Thread(task, "termux-caller").start();
    if (!serveUntil(task::isDone, 600_000)) throw new IllegalStateException("no answer from " + call);
    return task.get();
  }

  private void runCommand(Intent intent) throws Exception {
    String[] args = intent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS");
    File out = File.createTempFile("stdout", ".txt", tmp);
    File err = File.createTempFile("stderr", ".txt", tmp);
    // Termux runs the executable named in the intent's path extra with all its arguments, in the
    // working directory the intent asks for. This stub ignores both: it hands only the first two
    // arguments to the local bash, always in home.
    ProcessBuilder pb = new ProcessBuilder("bash", args[0], args[1]).directory(home);
    pb.environment().put("HOME", home.getPath());
    pb.environment().put("TMPDIR", tmp.getPath());
    // Files, not pipes: a server that the command leaves running must not hold the call open.
    pb.redirectOutput(out).redirectError(err).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
    int exitCode = pb.start().waitFor();
    Bundle result = new Bundle();
    result.putString("stdout", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    result.putString("stderr", new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
    result.putInt("exitCode", exitCode);
    // err is always -1 (Activity.RESULT_OK) and errmsg is always empty, even when the command
    // fails. Termux reports an error code and message when it cannot run the command.
    result.putInt("err", -1);
    result.putString("errmsg", "");
    out.delete();
    err.delete();
    PendingIntent reply = intent.getParcelableExtra("com.termux.RUN_COMMAND_PENDING_INTENT");
    reply.send(app, 0, new Intent().putExtra("result", result));
  }
}
