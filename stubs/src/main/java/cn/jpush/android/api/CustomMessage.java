// Stand-in for JPush's CustomMessage: a message JPush hands on without showing it.
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra;
    public String title;
}
