// Host stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (Flutter's embedding is
// not served from Maven Central). Only what MainActivity calls.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An Activity that makes its FlutterEngine in onCreate and hands it to configureFlutterEngine.
 */
public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Subclasses register their channels here; the base does nothing. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
