// Stand-in for the Optimizely A/B-testing SDK, which no registry serves: it runs no experiments.
package com.optimizely;

import android.app.Application;

public class Optimizely {
    public static void startOptimizely(String apiToken, Application application) {
    }

    public static void setEditGestureEnabled(boolean enabled) {
    }
}
