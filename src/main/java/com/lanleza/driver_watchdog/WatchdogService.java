/*
 * Foreground service that owns a centered overlay window warning that the companion taxi app is
 * not running. The overlay has buttons to restart the companion, dismiss the overlay for a while,
 * or end this app's process. MainActivity's polling thread calls update through the static
 * instance every second, and update shows or hides the overlay on the UI thread. The service also
 * supplies the static isInstalled and isRunning checks that MainActivity uses, and the ongoing
 * notification needed to run in the foreground.
 */
package com.lanleza.driver_watchdog;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

public class WatchdogService extends Service {

    private static WatchdogService _instance;

    public static final String IQ_TAXI_PACKAGE = "lanvorix.taxi.app";

    private static final String TAG = WatchdogService.class.getSimpleName();

    /**
     * Ten minutes in milliseconds: 10*60*1000 = 600000.
     */
    private static final long TIMEOUT = 10*60*1000;

    private LinearLayout layout;
    private boolean isRunning;

    /**
     * Time of the last dismissal. It is 0 until then, so update is never held back before the
     * first dismissal.
     */
    protected long cancelledTime;

    private int ID_NOTIFICATION = 10000;

    public WatchdogService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request. START_STICKY asks the system to recreate the service after
        // it is killed, and onCreate then stops it again if no activity is recorded.
        startForeground(ID_NOTIFICATION, createNotification());
        return Service.START_STICKY;
    }

    // Test if the activity has been assassinated
    @Override
    public void onCreate() {
        super.onCreate();

        // A null value means MainActivity.onCreate has not run in this process, for instance when
        // the system recreates the sticky service by itself.
        if (MainActivity.getActivity() == null) {
            // Activity has been assassinated, so stop the service
            Log.e(TAG, TAG + " was assassinated");
            stopSelf();
        } else {

            if (layout == null) {
                // Set up a centered overlay window
                WindowManager windowManager =
                        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());

                layout = (LinearLayout) inflater.inflate(R.layout.alert, null);
                layout.setBackground(new BGDrawable());

                // TYPE_PHONE draws the overlay above other apps, and FLAG_NOT_FOCUSABLE keeps it
                // from taking key input focus from the app below.
                WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                p.gravity = Gravity.CENTER;
                windowManager.addView(layout, p);
            }

            // Stored once the overlay exists, as the poller calls update on it.
            _instance = this;

            Button restartButton = layout.findViewById(R.id.restartButton);
            restartButton.setText(R.string.restart);

            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(IQ_TAXI_PACKAGE,
                            IQ_TAXI_PACKAGE + ".MainActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }

            });

            Button closeButton = layout.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // MainActivity.kill ends this same process by its pid, as does the last line
                    // of this handler.
                    MainActivity.kill();
                    stopSelf();
                    //Kills the process of this service
                    Process.killProcess(Process.myPid());
                }

            });

            View cancelButton = layout.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // update ignores results until TIMEOUT has passed since this time, so the
                    // overlay stays hidden for ten minutes.
                    cancelledTime = System.currentTimeMillis();
                    layout.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Determines is the specified application is already installed on this device
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves the result false.
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Determine if the compainion app is running.
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isRunning(Context context, String packageName) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
        List<ActivityManager.RunningAppProcessInfo> runningProcs = manager.getRunningAppProcesses();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Running tasks are no longer reliable here, so check the process importance

            Log.d(TAG, TAG + " runningProcs:");

            // The first process whose name occurs inside packageName decides the result.
            // Background or gone importance counts as not running, and any other importance, such
            // as foreground or visible, counts as running. If no process matches, the result is
            // false.
            for(ActivityManager.RunningAppProcessInfo procInfo : runningProcs) {
                if(packageName.contains(procInfo.processName)) {
                    if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                            || procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        } else {

            // Before Lollipop, a task counts when its base activity's package equals packageName,
            // ignoring case.
            for( ActivityManager.RunningTaskInfo task : tasks ) {
                if( packageName.equalsIgnoreCase(task.baseActivity.getPackageName()) )
                    return true;
            }

            return false;
        }
    }

    public static WatchdogService getInstance() {
        return _instance;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    /**
     * Shows the overlay while the companion app is not running, unless it was dismissed within TIMEOUT
     * @param isRunning
     */
    public void update(boolean isRunning) {
        // Example: after a dismissal at t, a call at t+300000 ms does nothing, while a call at
        // t+600000 ms shows or hides the overlay again.
        if (System.currentTimeMillis() - cancelledTime >= TIMEOUT) {
            this.isRunning = isRunning;
            // Called from the polling thread, so the visibility change is posted to the overlay's
            // UI thread. The runnable reads the field when it runs: GONE when the companion is
            // running, VISIBLE otherwise.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(WatchdogService.this.isRunning ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    public Notification createNotification() {

        // Open the main activity when the user clicks the notification
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 and no flags. The pending intent opens this app's MainActivity when the
        // notification is tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.lanleza_icon)
                        .setContentTitle(getString(R.string.iq_taxi))
                        .setContentIntent(contentIntent);

        Notification notification = mBuilder.build();
        // Overwrites any flags set by the builder with these two.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

        return notification;
    }
}
