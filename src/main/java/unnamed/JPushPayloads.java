package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The push payload format (FCM data and JPush extras alike): string entries, among them
// notificationId and payload, a JSON text {kind, deeplink, ...}.
public final class JPushPayloads {
    // Empty for null, blank or malformed text.
    public static Map<String, String> parseExtras(String json) {
        HashMap<String, String> extras = new HashMap<>();
        if (json == null) return extras;
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, object.optString(key));
            }
        } catch (JSONException ignored) {
        }
        return extras;
    }

    // Null without a parsable payload.
    public static JSONObject toPayload(Map<?, ?> data) {
        Object payload = data.get("payload");
        if (!(payload instanceof String)) return null;
        try {
            return new JSONObject()
                    .put("notificationId", data.get("notificationId"))
                    .put("payload", new JSONObject((String) payload));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String kindOf(JSONObject envelope) {
        return envelope.optJSONObject("payload").optString("kind");
    }
}
