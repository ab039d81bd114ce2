/*
 * Filters activity recognition results down to one start of Home with a "ping" extra. A result
 * counts only while the mode is NAV and the transportation mode is WALKING. Its chosen activity
 * must also reach a confidence threshold set by the sensitivity preference. Home then starts only
 * when that activity is RUNNING and the stored previous activity is not. The previous activity
 * lives in default shared preferences under "activity_recognition_result", read before the check
 * and written after it, so a run of RUNNING results fires once.
 */
package io.companionapp.companion.Trigger;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.companionapp.companion.Companion;
import io.companionapp.companion.Home;
import io.companionapp.companion.UI.Mode;

import java.util.List;

/**
 * Handles activity recognition results. It pings only in navigation mode while walking, and
 * only when the activity becomes RUNNING.
 */
public class LocationIntentService extends IntentService {

    private Mode mode;

    public LocationIntentService() {
        super("LocationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Companion app = (Companion) getApplication();
        // Mode is rebuilt from the Application on every intent, so the mode checks see current
        // state.
        mode = new Mode(app);

        if (mode.getMode() == Companion.NAV) {

            if (mode.getTransportationMode() == Companion.WALKING) {

                // Intents without a recognition result are ignored.
                if (ActivityRecognitionResult.hasResult(intent)) {

                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity mostProbableActivity = result.getMostProbableActivity();

                    // ON_FOOT is replaced by whichever WALKING or RUNNING entry has the highest
                    // confidence, if there is one.
                    if (mostProbableActivity.getType() == DetectedActivity.ON_FOOT) {
                        // For example, ON_FOOT at 80 with WALKING 50 and RUNNING 60 becomes
                        // RUNNING at 60, which then fails the Medium threshold of 68.
                        DetectedActivity footActivity = walkingOrRunning(result.getProbableActivities());
                        // Null means no WALKING or RUNNING entry had positive confidence, so
                        // ON_FOOT stays.
                        if (footActivity != null) mostProbableActivity = footActivity;
                    }

                    // Type and confidence come from the replacing activity, if any, so the threshold
                    // is checked against the walking/running confidence.
                    int activityRecognitionResult = mostProbableActivity.getType();
                    int confidence = mostProbableActivity.getConfidence();

                    // Below the threshold neither a ping nor a stored update happens, so a weak
                    // result cannot break or start a RUNNING streak.
                    if (confidence >= confidenceThreshold()) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

                        if (activityChangedToRunning(activityRecognitionResult, sharedPref)) {
                            Intent i = new Intent(getApplicationContext(), Home.class);
                            i.putExtra("areYouOk", "ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(i);
                        }

                        // This must follow the check: writing first would make the stored value
                        // equal the current one and RUNNING would never count as a change.
                        updatePreviousActivity(activityRecognitionResult, sharedPref);
                    }
                }
            }
        }
    }

    private DetectedActivity walkingOrRunning(List<DetectedActivity> probableActivities) {

        DetectedActivity mostConfidentActivity = null;
        // Starting at 0 with a strict comparison means zero-confidence entries are never picked,
        // and on a tie the earlier entry wins.
        int highestConfidence = 0;

        // loop over detected activities, find running/walking with max confidence
        for (DetectedActivity da : probableActivities) {
            if (da.getType() == DetectedActivity.RUNNING || da.getType() == DetectedActivity.WALKING) {
                if (da.getConfidence() > highestConfidence) {
                    mostConfidentActivity = da;
                    highestConfidence = da.getConfidence();
                }
            }
        }
        return mostConfidentActivity;
    }

    private int confidenceThreshold() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The accepted strings match DropReceiver's sensitivity constants, and a missing value
        // reads as "Medium".
        String confidenceLevelString = sharedPref.getString("pref_trigger_sensitivity", "Medium");
        int confidenceThreshold;

        // Higher sensitivity means a lower bar: High needs 55, Low needs 80, and any unknown
        // string gets 68.
        switch (confidenceLevelString) {
            case "High" :
                confidenceThreshold = 55;
                break;
            case "Medium" :
                confidenceThreshold = 68;
                break;
            case "Low" :
                confidenceThreshold = 80;
                break;
            default :
                confidenceThreshold = 68;
                break;
        }
        return confidenceThreshold;
    }

    // Checks if activity has changed to running from a different previous activity.
    private boolean activityChangedToRunning(int activityRecognitionResult, SharedPreferences sharedPref) {
        boolean result = false;

        if (activityRecognitionResult == DetectedActivity.RUNNING) {
            // Defaulting to STILL means the first RUNNING result with nothing stored counts as a
            // change.
            int previousActivity = sharedPref.getInt("activity_recognition_result", DetectedActivity.STILL);
            if (previousActivity != DetectedActivity.RUNNING) {
                result = true;
            }
        }
        return result;
    }

    private void updatePreviousActivity(int activityRecognitionResult, SharedPreferences sharedPref) {
        int previousActivity = sharedPref.getInt("activity_recognition_result", DetectedActivity.STILL);
        // The write is skipped when the value is unchanged.
        if (previousActivity != activityRecognitionResult) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("activity_recognition_result", activityRecognitionResult);
            editor.apply();
        }
    }
}
