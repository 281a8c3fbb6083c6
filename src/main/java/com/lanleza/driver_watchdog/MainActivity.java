/*
 * Launcher activity that starts the watchdog service and runs a background thread that checks once
 * a second whether the companion taxi app is running, then passes the result to the service's
 * overlay. Each time the activity resumes, it either brings the companion app forward or launches
 * the companion's MainActivity. The activity instance is kept in a static field so the poller and
 * the service can reach it. If the companion package is not installed, the activity finishes
 * without starting anything.
 */
package com.lanleza.driver_watchdog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public class MainActivity extends Activity {
    private static MainActivity mActivity;
    public static final String WATCHDOG_PACKAGE = "com.lanleza.driver_watchdog";
    public static final String ASSASSINATED = "assassinated.txt";
    protected boolean isRunning;
    private Thread thread;

    private static final String TAG = WatchdogService.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();

        if(WatchdogService.isRunning(getApplicationContext(), WatchdogService.IQ_TAXI_PACKAGE)) {
            MainActivity.bringLanleZaToFront(this);
        } else {
            // The companion is not running here, so its launcher activity is started by explicit
            // component name. The new-task flag is needed because the call goes through the
            // application context.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(WatchdogService.IQ_TAXI_PACKAGE,
                    WatchdogService.IQ_TAXI_PACKAGE + ".MainActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Wakes the screen and shows this activity over the lock screen. On Lollipop or later it then
     * starts the companion's MainActivity. From Honeycomb up to Lollipop it instead moves every
     * running task whose base activity belongs to the companion to the front.
     */
    private static void bringLanleZaToFront(Activity act) {
        Window window = act.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //Honeycomb SDK is 11

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //open the package with the MainActivity
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(WatchdogService.IQ_TAXI_PACKAGE,
                        WatchdogService.IQ_TAXI_PACKAGE + ".MainActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(intent);

            } else { // Move the companion app's task to the front
                final ActivityManager activityManager = (ActivityManager) act.getSystemService(
                        Context.ACTIVITY_SERVICE);

                final List<ActivityManager.RunningTaskInfo> recentTaskInfos = activityManager.getRunningTasks(
                        Integer.MAX_VALUE);

                for (int i = 0; i < recentTaskInfos.size(); i++) {
                    String shortComponent = recentTaskInfos.get(i).baseActivity.toShortString();
                    final String companionPrefix = WatchdogService.IQ_TAXI_PACKAGE + "/";
                    // toShortString gives "{package/class}", so matching "package/" selects tasks
                    // from the companion package.
                    if (shortComponent.contains(companionPrefix)) {
                        activityManager.moveTaskToFront(recentTaskInfos.get(i).id,
                                ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before the service is started, because the service's onCreate stops the service when
        // this is null.
        mActivity = this;

        // Don't start service if the companion app isn't installed
        if (WatchdogService.isInstalled(this, WatchdogService.IQ_TAXI_PACKAGE) == false) {
            // thread stays null on this path, which is why onDestroy checks it.
            finish();
        } else {

        // Start the watchdog service
        startService(new Intent(this, WatchdogService.class));

        // Start thread to check if the compainion app is running. The result is sent to the watchdog service
        thread = new Thread() {
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        // On an exception, isRunning keeps its last value (false before the first
                        // success), and that value is sent.
                        isRunning = WatchdogService.isRunning(MainActivity.getActivity(), WatchdogService.IQ_TAXI_PACKAGE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The service stores its instance only after building its overlay, so results
                    // polled before then are dropped.
                    if (WatchdogService.getInstance() != null) {
                        WatchdogService.getInstance().update(isRunning);
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt from onDestroy, so the loop ends.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the polling thread; a recreated activity starts its own in onCreate.
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    public static Activity getActivity() { return mActivity; }

    public static void kill()
    {
        Process.killProcess(Process.myPid());
    }

 }
