// Stand-in for the shrunk analytics SDK entry point (analytics service, not rebuilt): hands out
// trackers; a() switches it to dry run, so hits are kept here and never sent.
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class zr {
    private static zr instance;
    final List<Map<String, String>> hits = new ArrayList<>();
    boolean dryRun;

    public static synchronized zr a(Context context) {
        if (instance == null) instance = new zr();
        return instance;
    }

    public static synchronized zr c() {
        return instance;
    }

    public void a() {
        dryRun = true;
    }

    public zv b() {
        return new zv(this);
    }
}
