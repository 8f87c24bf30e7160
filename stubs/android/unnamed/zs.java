// Stand-in for the shrunk analytics hit builders (analytics service, not rebuilt): a is the event
// builder, with category a(String), action b(String), label c(String), a() marking the hit
// non-interactive and b() building it.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class zs {
    public static final class a {
        private final Map<String, String> hit = new HashMap<>();

        public a a(String category) {
            hit.put("category", category);
            return this;
        }

        public a b(String action) {
            hit.put("action", action);
            return this;
        }

        public a c(String label) {
            hit.put("label", label);
            return this;
        }

        public a a() {
            hit.put("nonInteraction", "1");
            return this;
        }

        public Map<String, String> b() {
            return new HashMap<>(hit);
        }
    }
}
