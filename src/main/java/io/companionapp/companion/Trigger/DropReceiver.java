package io.companionapp.companion.Trigger;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import io.companionapp.companion.Home;

/**
 * Detects a drop from accelerometer readings by counting low-magnitude samples. Home is opened
 * with the ping when the count reaches passesToTrigger.
 */
public class DropReceiver implements SensorEventListener {

    public final static String HIGH_SENSITIVITY = "High";
    public final static String MEDIUM_SENSITIVITY = "Medium";
    public final static String LOW_SENSITIVITY = "Low";

    private Context context;

    private boolean registeredStatus;
    private boolean shouldNotResend;

    private double lowThreshold;
    private double highThreshold;
    private int thresholdPasses;
    private int passesToTrigger;

    public DropReceiver(Context c, String sensitivity) {
        context = c;
        registeredStatus = false;
        shouldNotResend = false;
        thresholdPasses = 0;

        // Set values for thresholds based on the given sensitivity setting
        switch(sensitivity) {
            case HIGH_SENSITIVITY:
                // Device must be in freefall for 15 'passes' to trigger drop assist
                passesToTrigger = 15;
                lowThreshold = 2.00;
                highThreshold = 9;
                break;
            // Any unrecognised sensitivity string falls back to the medium values.
            case MEDIUM_SENSITIVITY:
            default:
                // Device must be in freefall for 20 'passes' to trigger drop assist
                passesToTrigger = 20;
                lowThreshold = 1.5;
                highThreshold = 9.33;
                break;
            case LOW_SENSITIVITY:
                // Device must be in freefall for 25 'passes' to trigger drop assist
                passesToTrigger = 25;
                lowThreshold = 1.5;
                highThreshold = 9.8;
                break;
        }
    }

    /**
     * This only reports what the caller last set. This class never registers itself with a sensor.
     */
    public boolean isRegistered() {
        return registeredStatus;
    }

    public void setRegistered(boolean status) {
        registeredStatus = status;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float aX = event.values[0];
        float aY = event.values[1];
        float aZ = event.values[2];
        // Magnitude of acceleration. At rest it is near gravity (about 9.8). For example, (0.5,
        // 0.5, 1.0) gives about 1.22, which is below every lowThreshold and so counts as free
        // fall.
        double aTot = Math.sqrt(aX * aX + aY * aY + aZ * aZ);

        // Readings between the two thresholds neither count nor reset, so a brief wobble mid-fall
        // does not cancel it.
        if (aTot < lowThreshold) {
            // Under lowThreshold = freefalling
            thresholdPasses++;
        }
        else if (aTot > highThreshold) {
            // Over highThreshold - no freefall, reset passes
            thresholdPasses = 0;
        }

        // Equality means one ping per run. Later low readings move past the count without firing
        // again until a reading above highThreshold resets it.
        if (thresholdPasses == passesToTrigger) {
            if (!shouldNotResend) {
                // notifySent() starts a timer in case a dropped phone is dropped multiple times (i.e. so we don't spam companions)
                notifySent();
                // Trigger dropped phone!!!
                Intent i = new Intent(context, Home.class);
                i.putExtra("areYouOk", "ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    /**
     * Blocks further pings for 15000 ms (15 s) after one is sent.
     */
    private void notifySent() {
        shouldNotResend = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                shouldNotResend = false;
            }
        }, 15000);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
