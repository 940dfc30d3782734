/*
 * Holds a JSON array's elements in an ordered list that callers write to directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class JsonArray {

    public List<Object> items = new ArrayList<>();
}
