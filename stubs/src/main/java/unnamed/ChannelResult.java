// Stand-in for Flutter's MethodChannel.Result: how a call from Dart is answered.
package unnamed;

public interface ChannelResult {
    void success(Object result);
}
