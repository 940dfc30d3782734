/*
 * Started by the capture channel's "start" call, it supplies the notification text, icons and
 * launch activity that ByteRTC's base request activity uses. On a granted result it reads the
 * engine from ByteRTCHelper by reflection. On Android O and later it also starts the RX capture
 * foreground service with those values and the consent data, then calls startScreenCapture for
 * video only. Outcomes go back to Dart on captureChannel as "failed" or "denied"; success sends
 * nothing. The activity finishes in both branches.
 */
package ai.fendavex.syfo_next;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ss.bytertc.base.media.screen.RXScreenCaptureService;
import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.data.ScreenMediaType;
import com.ss.bytertc.engine.flutter.BaseScreenCaptureRequestActivity;
import com.ss.bytertc.engine.flutter.ByteRTCHelper;

import java.lang.reflect.Field;

import unnamed.PlatformChannel;
import unnamed.ServiceStarter;

// Asks the user consent to capture the screen. The result is handed to
// ByteRTC's startScreenCapture to push screen video into the call.
public final class ScreenShareActivity extends BaseScreenCaptureRequestActivity {

    // Tells Dart how the capture request ended.
    public static PlatformChannel captureChannel;

    @Override public String getContextText() {
        return getString(R.string.screen_sharing);
    }

    @Override public int getLargeIcon() {
        return R.drawable.app_logo;
    }

    @Override public int getSmallIcon() {
        return R.drawable.ic_stat_notification;
    }

    @Override public Class getLaunchActivity() {
        return MainActivity.class;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Anything but RESULT_OK, or missing data, is reported as denied.
        if (resultCode == RESULT_OK && data != null) {
            try {
                RTCEngine engine;
                try {
                    // The helper keeps the engine in a private static field.
                    Field field = ByteRTCHelper.class.getDeclaredField("engineInstance");
                    field.setAccessible(true);
                    engine = (RTCEngine) field.get(null);
                } catch (Throwable lookupError) {
                    Log.w("SyfoScreen", "engine lookup failed: " + lookupError);
                    engine = null;
                }
                if (engine == null) throw new IllegalStateException("no engine");
                // Below O no service is started here and capture is requested directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // start the capture foreground service ourselves
                    // The consent Intent travels as the "PermissionResult" extra next to the
                    // display values from the getters above.
                    Intent extras = new Intent();
                    extras.putExtra("largei", getLargeIcon());
                    extras.putExtra("smalli", getSmallIcon());
                    extras.putExtra("activity", getLaunchActivity().getCanonicalName());
                    extras.putExtra("contentText", getContextText());
                    extras.putExtra("PermissionResult", data);
                    ServiceStarter.startForeground(
                            ScreenShareActivity.this,
                            RXScreenCaptureService.getServiceIntent(
                                    this, 0, extras));
                }
                int rc =
                        engine.startScreenCapture(
                                ScreenMediaType.SCREEN_MEDIA_TYPE_VIDEO_ONLY,
                                data);
                Log.i("SyfoScreen", "startScreenCapture=" + rc);
                // Only a negative return code is reported, as text such as "capture -1"; zero or a
                // positive code sends nothing to Dart.
                if (rc < 0 && captureChannel != null) {
                    captureChannel.invoke("failed", "capture " + rc, null);
                }
            } catch (Throwable th) {
                Log.w("SyfoScreen", "screen share failed: " + th);
                // getMessage() may be null, in which case "failed" is sent with a null argument.
                if (captureChannel != null)
                    captureChannel.invoke("failed", th.getMessage(), null);
            }
            finish();
        } else {
            // Declined (or no result): tell Flutter.
            if (captureChannel != null) captureChannel.invoke("denied", null, null);
            finish();
        }
    }
}
