// Stand-in for Flutter's MethodChannel (the engine and its Dart side are not rebuilt). Calls to Dart are
// logged, one line each; calls from Dart come in through receive, as the engine's messenger delivers them.
package unnamed;

import android.util.Log;

import java.util.HashMap;

public final class PlatformChannel {
    // The engine's messenger: one channel per name, the newest registration wins.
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

    // No Dart runs here, so a call to Dart is a log line and the result is never answered.
    public void invoke(String method, Object arguments, ChannelResult result) {
        Log.i("PlatformChannel", name + " " + method + " " + arguments);
    }

    // A call from Dart; a channel without a handler leaves it unanswered.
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
