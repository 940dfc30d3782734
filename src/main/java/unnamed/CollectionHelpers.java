package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionHelpers {
    // A copy, unaffected by later changes to the source.
    public static <T> List<T> toList(Collection<? extends T> source) {
        return new ArrayList<>(source);
    }
}
