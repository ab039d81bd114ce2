/*
 * Turns an alarm into a start of Home. setTimer schedules a wake-up broadcast back to this
 * receiver, and cancelTimer withdraws it. When the broadcast arrives, onReceive holds a partial
 * wake lock, clears the "alarmSet" preference and starts Home with the "areYouOk" extra set to
 * "ping".
 */
package io.companionapp.companion.Trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import io.companionapp.companion.Home;

public class AlarmReceiver extends BroadcastReceiver {

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the preference write and activity start
        // happen after an RTC_WAKEUP alarm has woken the device.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Companion trigger activated!");
        wl.acquire();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The alarm has fired, so the stored "alarmSet" flag is reset to false.
        sharedPref.edit().putBoolean("alarmSet", false).apply();

        Intent i = new Intent(context, Home.class);
        i.putExtra("areYouOk", "ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        wl.release();
    }

    public void setTimer(Context context, Long addition) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        intent = new Intent(context, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The delay is relative to wall-clock time, so an addition of 60000 fires about one minute
        // after the call.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  addition, pendingIntent);
    }

    public void cancelTimer() {
        // Both fields are only assigned in setTimer, so this must run on the same instance after
        // setTimer.
        alarmManager.cancel(pendingIntent);
    }
}
