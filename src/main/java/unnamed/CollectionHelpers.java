/*
 * Copies any collection into a new, mutable ArrayList, keeping its iteration order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionHelpers {
    public static <T> List<T> toList(Collection<? extends T> source) {
        return new ArrayList<>(source);
    }
}
