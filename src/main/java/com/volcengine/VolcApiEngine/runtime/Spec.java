/*
 * Plain data records exchanged with Dart. CallParams describes an incoming call, and Return
 * describes the outcome sent back. ArgBuffer and ArgInstance mark arguments that are not plain
 * JSON, tagged by their _type field. JsonHelper.toJSONObject writes out their non-static fields,
 * so each field's name is its JSON key.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import unnamed.JsonObject;

public final class Spec {

    public enum InstanceType {
        AUTOMATIC, MANUAL
    }

    public static final class CallParams {
        public String callType;
        public String serviceName;
        public String memberName;
        public String methodName;
        public String _instanceId;
        public String _traceId;
        public Object[] args;
        public Map<String, Object> members;
        public InstanceType _instanceType;
        public Boolean runOnMainThread;

        @Override
        public String toString() {
            return callType + " " + serviceName + "." + methodName + "/" + memberName + "@" + _instanceId + Arrays.deepToString(args);
        }
    }

    public static final class Return {
        public int code;
        public Object data;
        public String message;

        public static Return success(Object data) {
            Return ret = new Return();
            ret.data = data;
            return ret;
        }

        public static Return fail(Exception e) {
            Return ret = new Return();
            // A code of -1 marks failure, while success leaves the default of 0.
            ret.code = -1;
            // An exception without a message of its own (as a reflective call's) gives its cause's.
            ret.message = e.getMessage() == null && e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            return ret;
        }

        /** Dart's event result: a JsonObject with "code" is read back, any other value is a success. */
        public static Return fromObject(Object value) {
            if (value instanceof JsonObject && ((JsonObject) value).containsKey("code")) {
                JsonObject obj = (JsonObject) value;
                Return ret = success(obj.get("data"));
                Object code = obj.get("code");
                // A numeric code is truncated to an int; for example, 2.0 gives 2. Any other value
                // is parsed as text, so "3" gives 3, while non-numeric text or a null code throws
                // NumberFormatException.
                ret.code = code instanceof Number ? ((Number) code).intValue() : Integer.parseInt(String.valueOf(code));
                ret.message = obj.getString("message");
                return ret;
            }
            return success(value);
        }
    }

    public static final class ArgBuffer {
        public String _type = "base64";
        public String _value;

        public static ArgBuffer fromBuffer(ByteBuffer buffer) {
            // Copies the bytes between position and limit through a duplicate, so the caller's
            // buffer position is left unchanged. NO_WRAP keeps the Base64 text on a single line.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            ArgBuffer arg = new ArgBuffer();
            arg._value = Base64.encodeToString(bytes, Base64.NO_WRAP);
            return arg;
        }
    }

    public static final class ArgInstance {
        public String _type = "instance";
        public String _instanceId;

        public ArgInstance(String instanceId) {
            _instanceId = instanceId;
        }

        public static ArgInstance fromId(String instanceId) {
            return new ArgInstance(instanceId);
        }
    }
}
