// Plain stand-in for the third-party analytics SDK: it does nothing but let the app's calls run.
package com.analytics.agent;

import android.content.Context;

public class AnalyticsAgent {

    public enum ScenarioType {
        E_UM_NORMAL
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setScenarioType(Context context, ScenarioType type) {
    }

    public static void setSessionContinueMillis(long millis) {
    }
}
