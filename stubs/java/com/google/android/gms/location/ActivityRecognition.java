// Stand-in for Google Play services' ActivityRecognition: keeps the requested PendingIntent for the device side (a test) to send.
package com.google.android.gms.location;

import android.app.PendingIntent;
import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {
    public static final Api<Void> API = new Api<>();

    private static PendingIntent pendingIntent;

    public static final ActivityRecognitionApi ActivityRecognitionApi =
            (client, detectionIntervalMillis, callbackIntent) -> pendingIntent = callbackIntent;

    // Device side: the latest requested PendingIntent (null if none); send it with an Intent holding
    // an ActivityRecognitionResult under ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT.
    public static PendingIntent getPendingIntent() { return pendingIntent; }

    private ActivityRecognition() {}
}
