package unnamed;

import com.bramerel.artboard.ApplicationStart;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog category: either one of the built-in kinds (1000 all, 1001 new, 1002 favorites) with
 * a string resource, or a server category whose names are given per locale code. Ordered like
 * Style, heaviest first.
 */
public final class LocalizedLabel implements Comparable {
    public final int kind;
    public final List<Style> entries = new ArrayList<>();
    private final int weight;
    private final int stringResId;
    private final String[] names;

    public LocalizedLabel(int kind, int weight, int stringResId) {
        this.kind = kind;
        this.weight = weight;
        this.stringResId = stringResId;
        this.names = null;
    }

    public LocalizedLabel(int id, int weight, String[] names) {
        this.kind = id;
        this.weight = weight;
        this.stringResId = 0;
        this.names = names;
    }

    public final String getTitle() {
        if (names == null) {
            return ApplicationStart.appContext.getString(stringResId);
        }
        return names[ApplicationStart.localeCode];
    }

    @Override
    public final int compareTo(Object object) {
        return ((LocalizedLabel) object).weight - this.weight;
    }
}
