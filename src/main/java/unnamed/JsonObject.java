package unnamed;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object node from the wire, readable as a Map over value.
 */
public final class JsonObject extends AbstractMap<String, Object> {

    public Map<String, Object> value = new LinkedHashMap<>();

    @Override
    public Object get(Object key) {
        return value.get(key);
    }

    /** The value's text, null when absent. */
    public String getString(String key) {
        Object v = value.get(key);
        return v == null ? null : v.toString();
    }

    @Override
    public boolean containsKey(Object key) {
        return value.containsKey(key);
    }

    /** The value comes first, the key second. */
    public void set(Object v, String key) {
        value.put(key, v);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return value.entrySet();
    }
}
