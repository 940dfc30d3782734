/*
 * Keeps a JSON object's members in insertion order in value. Map views such as size and iteration
 * read through entrySet, and writes go through set, which takes the value before the key.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class JsonObject extends AbstractMap<String, Object> {

    public Map<String, Object> value = new LinkedHashMap<>();

    public String getString(String key) {
        Object v = value.get(key);
        return v == null ? null : v.toString();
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
