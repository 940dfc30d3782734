// Stand-in for Flutter's FlutterActivity (the engine is not rebuilt).
package unnamed;

import android.app.Activity;

public class FlutterHostActivity extends Activity {}
