// Stand-in for Flutter's FlutterActivity (the Flutter engine is not rebuilt): a plain Activity that the
// app's MainActivity extends.
package unnamed;

import android.app.Activity;

public class FlutterHostActivity extends Activity {}
