/*
 * Walks MessageConsumer through a short session: create an AtomicInteger instance c1 from 5, add
 * 3, read it back, then call the static Integer.toHexString. Each synchronous result is printed as
 * the JSON string handleApiCall returns, and events go to standard out.
 */
package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's library example: mvn -q test -Dtest=BridgeExample */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    /**
     * Sets methodName and memberName to the same value, so one helper serves method calls and
     * member get/set alike; id names the instance the call creates or targets.
     */
    public static Spec.CallParams call(String type, String service, String method, String id, Object... args) {
        Spec.CallParams p = new Spec.CallParams();
        p.callType = type;
        p.serviceName = service;
        p.methodName = p.memberName = method;
        p._instanceId = id;
        p.args = args;
        return p;
    }

    @Test
    public void run() {
        MessageConsumer bridge = new MessageConsumer(json -> System.out.println("event " + json));
        String counter = "java.util.concurrent.atomic.AtomicInteger";
        System.out.println(bridge.handleApiCall(call("new_instance", counter, null, "c1", 5)));
        // 5 plus 3, so data is 8, and get on the next line reads the same 8.
        System.out.println(bridge.handleApiCall(call("instance_method_invoke", counter, "addAndGet", "c1", 3)));
        System.out.println(bridge.handleApiCall(call("instance_method_invoke", counter, "get", "c1")));
        // A plain call needs no instance; toHexString of 255 gives "ff".
        System.out.println(bridge.handleApiCall(call("plain_api_call", "java.lang.Integer", "toHexString", null, 255)));
    }
}
