// Stand-in for the analytics SDK's settings holder (analytics service, not rebuilt).
package unnamed;

import android.content.Context;

public final class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private final Settings settings = new Settings();

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) instance = new AnalyticsTracker();
        return instance;
    }

    public Settings getSettings() {
        return settings;
    }

    public static final class Settings {
        public boolean enabled;
    }
}
