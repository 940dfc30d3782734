// Stand-in for Flutter's MethodChannel (the engine is not rebuilt): calls to Dart are logged, calls from
// Dart come in through receive.
package unnamed;

import android.util.Log;

import java.util.HashMap;

public final class PlatformChannel {
    // The engine's messenger: the newest channel of a name wins.
    private static final HashMap<String, PlatformChannel> channels = new HashMap<>();

    public final String name;
    private CallHandler handler;

    public PlatformChannel(String name) {
        this.name = name;
        channels.put(name, this);
    }

    public void setHandler(CallHandler handler) {
        this.handler = handler;
    }

    // No Dart runs here: the result is never answered.
    public void invoke(String method, Object arguments, ChannelResult result) {
        Log.i("PlatformChannel", name + " " + method + " " + arguments);
    }

    public static void receive(String name, String method, Object arguments, ChannelResult result) {
        PlatformChannel channel = channels.get(name);
        if (channel != null && channel.handler != null) {
            channel.handler.onCall(method, arguments, result);
        }
    }

    public interface CallHandler {
        void onCall(String method, Object arguments, ChannelResult result);
    }
}
