package ai.fendavex.syfo_next;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import unnamed.PlatformChannel;

// Starts the app as Android does, plays Dart's `ready`, delivers -Dsyfo.link as a VIEW intent and prints
// what the app sent to Dart. Run: mvn -q test -Dtest=SyfoLauncher -Dsyfo.link=syfonext://theme/dark
@RunWith(RobolectricTestRunner.class)
public final class SyfoLauncher {
    @Test
    public void launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        PlatformChannel.receive("ai.fendavex.next/open", "ready", null, result -> {});
        String link = System.getProperty("syfo.link");
        if (link != null) main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlatformChannel")) System.out.println(item.msg);
    }
}
