// Stand-in for the shrunk analytics tracker (analytics service, not rebuilt); a is its enabled flag.
package unnamed;

import java.util.Map;

public final class zv {
    public boolean a;
    private final zr analytics;

    zv(zr analytics) {
        this.analytics = analytics;
    }

    public void a(Map<String, String> hit) {
        if (a) analytics.hits.add(hit);
    }
}
