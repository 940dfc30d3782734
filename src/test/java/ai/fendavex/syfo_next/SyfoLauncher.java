/*
 * Opens MainActivity under Robolectric and sends Dart the "open ready" call. If the syfo.link
 * property is set, it then delivers that link as a VIEW intent to the running activity, and
 * finally prints every line Dart.sent() recorded.
 */
package ai.fendavex.syfo_next;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Run: mvn -q test -Dtest=SyfoLauncher -Dsyfo.link=syfonext://theme/dark (see README)
@RunWith(RobolectricTestRunner.class)
public final class SyfoLauncher {
    @Test
    public void launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        Dart.call("open", "ready", null, result -> {});
        String link = System.getProperty("syfo.link");
        // newIntent reaches the already resumed activity; without the property, only the ready
        // call's output is printed.
        if (link != null) main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        for (String line : Dart.sent()) System.out.println(line);
    }
}
