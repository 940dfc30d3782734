/*
 * Exercises MessageConsumer.handleApiCall in two forms: the synchronous one, whose JSON string is
 * parsed here, and the callback one, which hands a Spec.Return to got. The calls cover static
 * calls, instances and their members, interface proxies that emit events into the events list,
 * argument decoding, variables, destroy cascades and calls marked for the main thread. Some tests
 * reach into mc.proto and mc.beanFactory to set up variables, fetch instances or register
 * implementations.
 */
package com.volcengine.VolcApiEngine.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.BridgeExample;
import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import unnamed.JsonObject;

@RunWith(RobolectricTestRunner.class)
public class MessageConsumerTest {
    static final String AI = "java.util.concurrent.atomic.AtomicInteger", INT = "java.lang.Integer",
            NEW = "new_instance", INVOKE = "instance_method_invoke", PLAIN = "plain_api_call";
    final List<String> events = new ArrayList<>();
    final List<Spec.Return> got = new ArrayList<>();
    MessageConsumer mc = new MessageConsumer(events::add);

    /**
     * Arguments alternate name, value and are passed to set in value, name order. Each name must
     * be a String or the cast throws.
     */
    static JsonObject node(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.set(kv[i + 1], (String) kv[i]);
        return o;
    }

    static Spec.CallParams p(String type, String service, String member, String id, Object... args) {
        return BridgeExample.call(type, service, member, id, args);
    }

    JSONObject call(String type, String service, String member, String id, Object... args) throws Exception {
        return new JSONObject(mc.handleApiCall(p(type, service, member, id, args)));
    }

    Object data(String type, String service, String member, String id, Object... args) throws Exception {
        // JSONObject.get throws when data is absent, so a failed call is read through call() and
        // its message instead.
        return call(type, service, member, id, args).get("data");
    }

    @Test
    public void plainCall() throws Exception {
        assertEquals("ff", data(PLAIN, INT, "toHexString", null, 255));
        assertEquals(JSONObject.NULL, data(PLAIN, "no.Such", "x", null));
        assertTrue(ShadowLog.getLogsForTag("VolcApiEngine").stream().anyMatch(l -> l.msg.equals("invalid class name:no.Such")));
        mc.handleApiCall(p(PLAIN, INT, "toHexString", null, 255), got::add);
        assertEquals("ff", got.get(0).data);
        // a failed call gives the reason its target threw
        assertEquals("For input string: \"zz\"", call(PLAIN, INT, "parseInt", null, "zz").get("message"));
        mc.handleApiCall(p(PLAIN, INT, "parseInt", null, "zz"), got::add);
        assertEquals("For input string: \"zz\"", got.get(1).message);
    }

    /**
     * HIGH carries value 0 while LOW has ordinal 0; decoding picks HIGH for 0, so a constant's own
     * value field is matched before ordinals.
     */
    public enum Level {
        LOW(5), HIGH(0);
        final int value;

        Level(int value) {
            this.value = value;
        }
    }

    public static class Box {
        public Object value;

        public Box() {
        }

        /**
         * Stores the width, so a constructor given an image URI shows the decoded width in value.
         */
        public Box(Bitmap bitmap) {
            value = bitmap.getWidth();
        }

        public int width(Bitmap bitmap) {
            return bitmap == null ? -1 : bitmap.getWidth();
        }

        public static int height(Bitmap bitmap) {
            return bitmap.getHeight();
        }

        public static String level(Level level) {
            return level.name();
        }
    }

    public static class Node {
        public String name;
        /**
         * A field that may refer back to its own object, used to check cyclic encoding.
         */
        public Node self;
    }

    @Test
    public void typeVariableObjectAndBitmapArguments() throws Exception {
        String list = "java.util.ArrayList", objects = "java.util.Objects", box = Box.class.getName();
        call(NEW, list, null, "l1");
        // ArrayList.add takes a type variable, so the Integer 5 and the String "x" are both
        // accepted.
        assertEquals(true, data(INVOKE, list, "add", "l1", 5));
        assertEquals(true, data(INVOKE, list, "add", "l1", "x"));
        assertEquals(5, data(INVOKE, list, "get", "l1", 0));
        assertEquals("hello", data(PLAIN, objects, "toString", null, "hello"));
        // get(1) is "x", which becomes got[0]; the toString call below is got[1].
        mc.handleApiCall(p(INVOKE, list, "get", "l1", 1), got::add);
        mc.handleApiCall(p(PLAIN, objects, "toString", null, "hello"), got::add);
        call(NEW, box, null, "b");
        call("instance_member_set", box, "value", "b", "text");
        assertEquals("text", data("instance_member_get", box, "value", "b"));
        File png = File.createTempFile("still", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 4x2 bitmap kept as a variable, so the variable argument below gives width 4, not the
        // file's 3.
        mc.proto.variableManager.setVar("bmp", Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        for (Object arg : List.of(node("uri", png.getPath()), node("uri", "file://" + png.getPath()),
                node("_type", "variable", "_varName", "bmp"))) mc.handleApiCall(p(INVOKE, box, "width", "b", arg), got::add);
        assertEquals(Arrays.asList("x", "hello", 3, 3, 4), got.stream().map(r -> r.data).collect(Collectors.toList()));
        // the sync form, a static method and a constructor take the loaded image too
        assertEquals(3, data(INVOKE, box, "width", "b", node("uri", png.getPath())));
        mc.handleApiCall(p(PLAIN, box, "height", null, node("uri", png.getPath())), got::add);
        // got[5] is the static height of the 3x2 file, which is 2.
        assertEquals(2, got.get(5).data);
        mc.handleApiCall(p(NEW, box, null, "b2", node("uri", png.getPath())), got::add);
        assertEquals(3, data("instance_member_get", box, "value", "b2"));
    }

    @Test
    public void instances() throws Exception {
        // A created instance comes back as an object carrying the caller's _instanceId.
        assertEquals("n", call(NEW, AI, null, "n", 5).getJSONObject("data").get("_instanceId"));
        assertEquals(8, data(INVOKE, AI, "addAndGet", "n", 3));
        assertEquals(8, data(INVOKE, AI, "get", "n"));
        String pt = "android.graphics.Point";
        call(NEW, pt, null, "pt", 3, 4);
        assertEquals(3, data("instance_member_get", pt, "x", "pt"));
        call("instance_member_set", pt, "x", "pt", 7);
        // Returns the public fields by name; x reflects the set to 7 and y keeps the constructor's
        // 4.
        JSONObject props = (JSONObject) data("instance_properties_get", pt, null, "pt");
        assertEquals(7, props.get("x"));
        assertEquals(4, props.get("y"));
        // a null constructor argument matches a reference parameter
        String ref = "java.util.concurrent.atomic.AtomicReference";
        // The cast makes varargs hold one null argument instead of a null args array.
        assertEquals("ref", call(NEW, ref, null, "ref", (Object) null).getJSONObject("data").get("_instanceId"));
    }

    @Test
    public void interfaceProxy() throws Exception {
        // Naming an interface builds a proxy whose method calls become events in the events list.
        call(NEW, "java.lang.Runnable", null, "r");
        call(INVOKE, "java.lang.Runnable", "run", "r");
        assertEquals(1, events.size());
        JSONObject e = new JSONObject(events.get(0));
        assertEquals("r", e.get("_instanceId"));
        assertEquals("run", e.get("methodName"));
        // event arguments: a JSON-able object with a null field and a field that refers back to
        // it, and primitive arrays
        call(NEW, "java.util.function.Consumer", null, "c");
        // Registering Node as JSON-able makes it encode by fields. The self field is sent as a
        // reference with the same _instanceId rather than recursing.
        Util.JsonAbleClass.add(Node.class);
        Node n = new Node();
        n.self = n;
        Consumer<Object> c = (Consumer<Object>) mc.proto.decodeInstance("c");
        c.accept(n);
        JSONObject sent = new JSONObject(events.get(1)).getJSONArray("args").getJSONObject(0);
        assertEquals(JSONObject.NULL, sent.get("name"));
        assertEquals(sent.get("_instanceId"), sent.getJSONObject("self").get("_instanceId"));
        c.accept(new int[] {1, 2});
        // A primitive int array becomes a JSON array, so args is an array holding [1,2].
        assertEquals("[[1,2]]", new JSONObject(events.get(2)).getJSONArray("args").toString());
        c.accept(new byte[] {1, 2, 3});
        // A byte array is sent as an object with a base64 _value.
        assertEquals("AQID", new JSONObject(events.get(3)).getJSONArray("args").getJSONObject(0).get("_value"));
    }

    @Test
    public void destroyCascade() throws Exception {
        String list = "java.util.ArrayList";
        call(NEW, list, null, "o");
        call(NEW, AI, null, "d1", 1);
        Spec.CallParams manual = p(NEW, AI, null, "d2", 2);
        // MANUAL keeps d2 alive when its holder is destroyed; d1 uses the default type and is
        // destroyed with o.
        manual._instanceType = Spec.InstanceType.MANUAL;
        mc.handleApiCall(manual);
        call(INVOKE, list, "add", "o", node("_type", "instance", "_instanceId", "d1"));
        call(INVOKE, list, "add", "o", node("_type", "instance", "_instanceId", "d2"));
        call("destroy_instance", list, null, "o");
        // d1 went with o, so the call yields null data, while d2 still answers 2.
        assertEquals(JSONObject.NULL, data(INVOKE, AI, "get", "d1"));
        assertEquals(2, data(INVOKE, AI, "get", "d2"));
        JSONObject failed = call(INVOKE, list, "size", "o");
        // Calls on a destroyed instance fail with code -1 and name its id.
        assertEquals(-1, failed.get("code"));
        assertEquals("Instance with ID o has been destroyed.", failed.get("message"));
    }

    @Test
    public void varGet() throws Exception {
        mc.proto.variableManager.setVar("v", "abc");
        assertEquals("abc", data("var_get", INT, "v", null));
        // With no variable of that name, the sync form reads the service class's static field
        // MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, data("var_get", INT, "MAX_VALUE", null));
        // the callback form asks the variable manager, which knows no such variable
        mc.handleApiCall(p("var_get", INT, "MAX_VALUE", null), got::add);
        assertEquals("unknown variable MAX_VALUE", got.get(0).message);
    }

    @Test
    public void decoding() throws Exception {
        String tu = "java.util.concurrent.TimeUnit";
        // The string names ChronoUnit.MINUTES. The TimeUnit result is returned as its ordinal, 4,
        // just as ChronoUnit ordinal 3 (SECONDS) below gives TimeUnit.SECONDS, 3.
        assertEquals(4, data(PLAIN, tu, "of", null, "MINUTES"));
        assertEquals(3, data(PLAIN, tu, "of", null,
                node("_type", "enum", "_enumName", "java.time.temporal.ChronoUnit", "_value", "3")));
        JSONObject buf = call(PLAIN, "java.nio.ByteBuffer", "wrap", null, node("_type", "base64", "_value", "AQID"));
        // The ByteBuffer returned is encoded as base64 again, the same text as sent.
        assertEquals("AQID", buf.getJSONObject("data").get("_value"));
        mc.proto.variableManager.setVar("n", 4096);
        assertEquals("1000", data(PLAIN, INT, "toHexString", null, node("_type", "variable", "_varName", "n")));
        // The string converts to the long parameter; 4294967296 is 2^32, hence "100000000".
        assertEquals("100000000", data(PLAIN, "java.lang.Long", "toHexString", null, "4294967296"));
        // an enum's own value field wins over another constant's ordinal
        assertEquals("HIGH", data(PLAIN, Box.class.getName(), "level", null, 0));
    }

    public abstract static class Asker {
        public abstract String ask(String q);
    }

    public static class AskerImpl extends Asker implements BeanFactory.EventReceiver {
        public EventEmitterImpl ee;

        public String ask(String q) {
            // The true argument makes emit return the event's result, which eventResult supplies
            // through instance_event_result.
            return (String) ee.emit("ask", true, q).data;
        }
    }

    @Test
    public void eventResult() throws Exception {
        String asker = Asker.class.getName();
        // The lambda reads the field mc when it runs, so it answers through this new consumer. It
        // copies _traceId from the event JSON so the result matches the waiting emit.
        mc = new MessageConsumer(json -> {
            Spec.CallParams r = p("instance_event_result", asker, null, "k", node("code", 0, "data", "yes"));
            r._traceId = json.replaceAll(".*\"_traceId\":\"([^\"]+)\".*", "$1");
            mc.handleApiCall(r);
        });
        // Creating Asker, an abstract class, then builds AskerImpl.
        mc.beanFactory.register(Asker.class, AskerImpl.class);
        call(NEW, asker, null, "k");
        assertEquals("yes", data(INVOKE, asker, "ask", "k", "q"));
    }

    @Test
    public void mainThreadCallsFromWorker() throws Exception {
        Spec.CallParams c = p(PLAIN, INT, "toHexString", null, 255);
        c.runOnMainThread = true;
        Spec.CallParams bad = p(PLAIN, INT, "parseInt", null, "zz");
        Spec.CallParams missing = p(PLAIN, INT, "noSuch", null);
        bad.runOnMainThread = missing.runOnMainThread = true;
        String[] sync = new String[3];
        Thread t = new Thread(() -> {
            sync[0] = mc.handleApiCall(c);
            sync[1] = mc.handleApiCall(bad);
            sync[2] = mc.handleApiCall(missing);
            mc.handleApiCall(c, got::add);
        });
        t.start();
        // The worker's calls need main-thread work, which Robolectric's main looper only runs when
        // idled, so the test keeps idling while polling the join.
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(10);
        }
        // Runs whatever the worker posted last, such as the callback-form call, before got is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ff", new JSONObject(sync[0]).get("data"));
        // a call that fails on the main thread is reported as failed
        assertEquals("For input string: \"zz\"", new JSONObject(sync[1]).get("message"));
        // A method that is not found is reported by class and method name.
        assertEquals("Can't find method for class java.lang.Integer and method noSuch", new JSONObject(sync[2]).get("message"));
        assertEquals("ff", got.get(0).data);
    }
}
