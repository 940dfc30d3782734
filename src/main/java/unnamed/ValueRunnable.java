/*
 * Runs the stills frame step. Each run takes the newest image from StillsCapture.imageReader,
 * saves it as a JPEG and posts itself again on the same handler one second later. The handler
 * passed in marks the capture the step belongs to, and the loop ends once StillsCapture.handler no
 * longer matches it. saveFrame keeps lastFrame and lastFrameInfo pointing at the newest still.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

// Case 9: a stills frame step on the capture handler.
public final class ValueRunnable implements Runnable {
    private final int id;
    private final Object value;

    public ValueRunnable(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public void run() {
        switch (id) {
            case 9:
                Handler h = (Handler) value;
                // A handler from an ended capture takes no more steps.
                if (StillsCapture.handler != h) return;
                ImageReader reader = StillsCapture.imageReader;
                // acquireLatestImage skips older queued images. A null reader gives a null
                // resource, which try-with-resources does not close, and a real image is closed
                // after saving so the reader can hand out another.
                try (Image image = reader != null ? reader.acquireLatestImage() : null) {
                    if (image != null) saveFrame(image);
                } catch (Throwable t) {
                    Log.w("SyfoStills", "frame failed: " + t);
                }
                // The handler is checked again so that a capture stopped during this frame gets no
                // further step.
                if (StillsCapture.handler == h) h.postDelayed(this, 1000L);
                break;
        }
    }

    // The image as a JPEG in outputDir; the previous still is deleted, so only the newest stays.
    private static void saveFrame(Image image) throws IOException {
        int w = image.getWidth();
        int ht = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        // Rows may be padded past the visible width.
        int rowPixels = plane.getRowStride() / plane.getPixelStride();
        Bitmap padded = Bitmap.createBitmap(rowPixels, ht, Bitmap.Config.ARGB_8888);
        // The buffer must hold at least rowPixels × height × 4 bytes, or the copy throws.
        padded.copyPixelsFromBuffer(plane.getBuffer());
        Bitmap bitmap = rowPixels == w ? padded : Bitmap.createBitmap(padded, 0, 0, w, ht);
        long time = System.currentTimeMillis();
        File file = new File(StillsCapture.outputDir, "still-" + time + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        File previous = StillsCapture.lastFrame;
        // Two frames saved in the same millisecond get the same name; the equals check keeps that
        // file from being deleted right after it was overwritten.
        if (previous != null && !previous.equals(file)) previous.delete();
        StillsCapture.lastFrame = file;
        HashMap<String, Object> info = new HashMap<>();
        info.put("path", file.getAbsolutePath());
        info.put("width", w);
        info.put("height", ht);
        info.put("time", time);
        StillsCapture.lastFrameInfo = info;
    }
}
