package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array node from the wire.
 */
public final class JsonArray {

    public List<Object> items = new ArrayList<>();
}
