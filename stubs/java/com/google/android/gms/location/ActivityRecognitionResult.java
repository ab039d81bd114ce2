// Stand-in for Google Play services' ActivityRecognitionResult: a Serializable list of activities carried in an Intent extra.
package com.google.android.gms.location;

import android.content.Intent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    // Intent extra key under which the device side puts the result.
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        this.probableActivities = new ArrayList<>(probableActivities);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
    }

    // Highest confidence; the first one on ties; null if the list is empty.
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity a : probableActivities) if (best == null || a.getConfidence() > best.getConfidence()) best = a;
        return best;
    }

    public List<DetectedActivity> getProbableActivities() { return probableActivities; }
}
