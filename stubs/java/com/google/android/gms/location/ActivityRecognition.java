// Stand-in for Google Play services' ActivityRecognition: keeps the requested PendingIntent for the device side (a test) to send.
package com.google.android.gms.location;

import android.app.PendingIntent;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class ActivityRecognition {
    public static final Api<Void> API = new Api<>();

    private static PendingIntent pendingIntent;

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi() {
        @Override public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            pendingIntent = callbackIntent;
        }

        @Override public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            if (callbackIntent.equals(pendingIntent)) pendingIntent = null;
        }
    };

    // Device side: the latest requested PendingIntent (null if none); send it with an Intent holding
    // an ActivityRecognitionResult under ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT.
    public static PendingIntent getPendingIntent() { return pendingIntent; }

    private ActivityRecognition() {}
}
