package unnamed;

import android.content.Context;
import android.media.projection.MediaProjection;

public final class StillsProjectionCallback extends MediaProjection.Callback {
    private final Context context;

    public StillsProjectionCallback(Context context) {
        this.context = context;
        // Kept so that stopCapture can unregister it before stopping the projection.
        StillsCapture.callback = this;
    }

    @Override
    public void onStop() {
        StillsCapture.stopCapture(context, "off", false);
    }
}
