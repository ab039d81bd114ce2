// Stand-in for Parse's crash-reporting add-on, which no served Parse artifact holds: it reports nothing.
package com.parse;

import android.content.Context;

public class ParseCrashReporting {
    public static void enable(Context context) {
    }
}
