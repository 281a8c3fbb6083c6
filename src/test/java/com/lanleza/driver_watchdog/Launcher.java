/*
 * Drives the watchdog app through one scripted session inside Robolectric and prints a plain-text
 * log instead of asserting anything. The system properties set the companion's state before
 * MainActivity is created. If the activity asked for a service, that service is built from that
 * very intent, so it receives what a real start would pass. After each stage, show drains
 * Robolectric's queues of started activities and services. It then reports the service's
 * notification, the overlay window's buttons and whether the process was killed.
 */
package com.lanleza.driver_watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: Robolectric is the phone, and this class does the phone's part. It installs the
 * companion (-Dcompanion=absent|stopped|running), launches MainActivity, starts the service it asks
 * for, lets the poller run, taps the overlay buttons named in -Dtaps (comma separated) and prints
 * what a person would see after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All three flags must be present in the window flags for the launch line to report true; a
     * window carrying only some of them reports false.
     */
    private static final int WAKE_FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
    private WatchdogService service;

    @Test
    public void start() throws Exception {
        // Any value other than absent installs the package, and only running also lists a process,
        // so the default stopped means installed with no process listed.
        String companion = System.getProperty("companion", "stopped");
        if (!companion.equals("absent")) {
            PackageInfo info = new PackageInfo();
            info.packageName = WatchdogService.IQ_TAXI_PACKAGE;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        if (companion.equals("running")) {
            ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
                    WatchdogService.IQ_TAXI_PACKAGE, 1000, null);
            // Foreground importance is needed here, because the running check treats background or
            // gone processes as not running.
            proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(proc));
        }
        System.out.println("companion " + WatchdogService.IQ_TAXI_PACKAGE + ": " + companion);

        // Android skips onStart and onResume of an activity that finishes in onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        if (!controller.get().isFinishing()) {
            controller.start().resume();
        }
        // Peeking leaves the intent queued, so the launch step's report still prints it as a
        // started service.
        Intent serviceIntent = shadowOf(app).peekNextStartedService();
        int flags = controller.get().getWindow().getAttributes().flags;
        show("launch", "MainActivity finishing: " + controller.get().isFinishing()
                + "; wakes the screen over the keyguard: " + ((flags & WAKE_FLAGS) == WAKE_FLAGS));

        if (serviceIntent != null) {
            // Robolectric's startCommand takes flags 0 and start id 1, as for a first start;
            // service stays null when nothing was requested, and show checks that before reading
            // it.
            service = Robolectric.buildService(WatchdogService.class, serviceIntent).create().startCommand(0, 1).get();
        }
        show("service start", serviceIntent == null ? "no service started" : null);

        // Twenty real 100 ms sleeps, about two seconds, give the poller thread wall-clock time;
        // idling the main looper after each sleep runs whatever was queued on it meanwhile.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show("two seconds of polls", null);

        // With taps unset the split yields one empty string, which the empty check skips. Each
        // name is resolved as a view id in the app's package and clicked on the overlay. Taps are
        // skipped while no overlay window exists, as when no service started.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty() || overlay() == null) continue;
            overlay().findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            show("tap " + tap, null);
        }
    }

    /**
     * Each while loop consumes its queue, so a step reports only the activities and services
     * started since the previous step.
     */
    private void show(String step, String extra) {
        System.out.println("== " + step);
        if (extra != null) System.out.println("  " + extra);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + intent.getComponent().flattenToShortString()
                    + ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? " (new task)" : ""));
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("  service started: " + intent.getComponent().flattenToShortString());
        }
        if (service != null) {
            Notification n = shadowOf(service).getLastForegroundNotification();
            System.out.println("  notification: " + (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    + (shadowOf(service).isStoppedBySelf() ? "; service stopped itself" : ""));
        }
        View overlay = overlay();
        if (overlay != null) {
            StringBuilder labels = new StringBuilder();
            // Lists the overlay's direct children in order, each read as a button label.
            for (int i = 0; i < ((ViewGroup) overlay).getChildCount(); i++) {
                labels.append(" [").append(((Button) ((ViewGroup) overlay).getChildAt(i)).getText()).append("]");
            }
            System.out.println("  overlay " + (overlay.getVisibility() == View.VISIBLE ? "shown:" : "hidden:") + labels);
        }
        // Reports whether something killed this test process's own pid, which the close button
        // does.
        System.out.println("  process killed: " + ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Finds the overlay among the views added through the window manager by looking for the
     * restart button inside each one; returns the first match, or null when no such view is
     * attached.
     */
    private View overlay() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            if (view.findViewById(R.id.restartButton) != null) return view;
        }
        return null;
    }
}
