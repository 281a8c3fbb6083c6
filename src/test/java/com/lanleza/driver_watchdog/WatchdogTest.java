/*
 * Tests the watchdog under Robolectric: the launcher activity, the foreground service it starts,
 * the overlay window that service adds, and the static companion checks. Helpers set the fake
 * package manager and activity manager so the companion looks installed, running or absent. They
 * then launch MainActivity and build the service from the intent the activity actually queued.
 * Assertions read back what the fakes recorded: started activities and services, the foreground
 * notification, views in the window manager and process kills. Each test gets a fresh Robolectric
 * application.
 */
package com.lanleza.driver_watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private static final String COMPANION = WatchdogService.IQ_TAXI_PACKAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds a package with only the companion's name, which is enough for the launch path to treat
     * the companion as installed.
     */
    private void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Replaces the whole process list with this single entry, so each call undoes the previous
     * one.
     */
    private void companionProcess(String name, int importance) {
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(name, 1000, null);
        proc.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(proc));
    }

    /**
     * Runs create, start and resume; with the companion installed, the companion gets started
     * during this sequence, as the resume tests check.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    /** Launches with the companion installed and builds the service from the intent the activity started. */
    private WatchdogService launchService() {
        install();
        launch();
        // Consuming the started service empties that queue for later checks, and the assertion
        // fails at once if the activity started something other than WatchdogService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WatchdogService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(WatchdogService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Tests that call this after launchService rely on the service having added the view, since
     * they use the result without a null check.
     */
    private View overlay() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            if (view.findViewById(R.id.restartButton) != null) return view;
        }
        return null;
    }

    /**
     * Consumes one started activity, so a second call would check the next start.
     */
    private void assertCompanionStartedInNewTask() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(COMPANION + ".MainActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Advances the main looper's fake clock by millis and runs the tasks that fall due; idleFor(0)
     * runs only tasks already due, which flushes work queued by a click or an update call.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchStartsServiceAndPoller() throws Exception {
        launchService();
        companionProcess(COMPANION, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The companion turns foreground only after the service started, so the overlay begins
        // visible. The loop polls up to 30 times at 100 ms, about three seconds of real time for
        // the poller thread, and stops early once the overlay is gone.
        for (int i = 0; i < 30 && overlay().getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            idleFor(0);
        }
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void destroyStopsPoller() throws Exception {
        install();
        // setup runs the lifecycle through resume, so the poller thread exists; the field is
        // private, hence reflection.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Field field = MainActivity.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread poller = (Thread) field.get(controller.get());
        controller.destroy();
        // Waits at most three seconds; destroy must have ended the thread within that time.
        poller.join(3000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void launchWithoutCompanionFinishes() {
        // With no companion installed, the activity must finish in onCreate and never queue the
        // service.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resumeRaisesRunningCompanion() {
        install();
        companionProcess(COMPANION, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        int flags = launch().getWindow().getAttributes().flags;
        int wake = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // Masking with wake keeps only the three bits, so the test requires all of them and
        // ignores other window flags.
        assertEquals(wake, flags & wake);
        assertCompanionStartedInNewTask();
    }

    @Test
    public void resumeStartsStoppedCompanion() {
        install();
        // Installed but no process listed: the screen-on flag stays clear, yet the companion is
        // still started.
        assertEquals(0, launch().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        assertCompanionStartedInNewTask();
    }

    @Test
    public void serviceRunsInForegroundWithOverlay() {
        Notification notification = shadowOf(launchService()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.iq_taxi), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved intent behind the notification's PendingIntent must target MainActivity, so
        // tapping the notification reopens the launcher.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(overlay().getBackground() instanceof BGDrawable);
    }

    @Test
    public void overlayFollowsCompanion() {
        WatchdogService service = launchService();
        companionProcess(COMPANION, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Each state change is paired: the fake process list is set, update gets the matching
        // boolean, and idleFor(0) runs queued work before the visibility is read.
        service.update(true);
        idleFor(0);
        assertEquals(View.GONE, overlay().getVisibility());
        companionProcess(COMPANION, ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE);
        service.update(false);
        idleFor(0);
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void restartStartsCompanion() {
        launchService();
        // Drops the companion start that launching already queued, so the assertion below sees
        // only the start caused by the tap.
        shadowOf(app).clearNextStartedActivities();
        overlay().findViewById(R.id.restartButton).performClick();
        assertCompanionStartedInNewTask();
    }

    @Test
    // Instrumented, the app reads Robolectric's clock: System.currentTimeMillis() is SystemClock.uptimeMillis().
    @Config(instrumentedPackages = "com.lanleza.driver_watchdog")
    public void snoozeHidesOverlayForTenMinutes() {
        WatchdogService service = launchService();
        overlay().findViewById(R.id.cancelButton).performClick();
        idleFor(0);
        assertEquals(View.GONE, overlay().getVisibility());
        // Lands one millisecond before the snooze ends. With cancelledTime 5000 and the clock at
        // 5000, this idles 599999 ms to 604999, and the overlay stays hidden. The next idleFor(1)
        // reaches 605000, exactly ten minutes after cancelling, and the overlay shows again.
        idleFor(service.cancelledTime + 10 * 60 * 1000 - 1 - SystemClock.uptimeMillis());
        service.update(false);
        idleFor(0);
        assertEquals(View.GONE, overlay().getVisibility());
        idleFor(1);
        service.update(false);
        idleFor(0);
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void closeKillsProcess() {
        launchService();
        overlay().findViewById(R.id.closeButton).performClick();
        // The close button must kill this test process's own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void serviceWithoutActivityStopsItself() throws Exception {
        // A process restarted for the sticky service has no activity stored.
        Field activity = MainActivity.class.getDeclaredField("mActivity");
        activity.setAccessible(true);
        // Clears the static field, then creates the service without an intent; create alone must
        // make the service stop itself.
        activity.set(null, null);
        assertTrue(shadowOf(Robolectric.buildService(WatchdogService.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void companionChecks() {
        // With nothing installed and no process list, both checks are false.
        assertFalse(WatchdogService.isInstalled(app, COMPANION));
        assertFalse(WatchdogService.isRunning(app, COMPANION));
        // Running requires the exact package name and foreground importance; background and gone
        // both count as not running.
        companionProcess("com.other.app", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertFalse(WatchdogService.isRunning(app, COMPANION));
        companionProcess(COMPANION, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        assertFalse(WatchdogService.isRunning(app, COMPANION));
        companionProcess(COMPANION, ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE);
        assertFalse(WatchdogService.isRunning(app, COMPANION));
        companionProcess(COMPANION, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(WatchdogService.isRunning(app, COMPANION));
    }
}
