// Host stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine with its DartExecutor and
// FlutterRenderer. Only the members MainActivity calls.
package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

/**
 * Holds the engine's messenger (the link to the Dart side) and its texture renderer.
 */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    /** Runs the Dart code; here it only carries the messenger. */
    public static class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }

    /** Hands out SurfaceTextures that the Dart side shows by id; ids count up from 0. */
    public static class FlutterRenderer implements TextureRegistry {
        private long nextTextureId;

        @Override
        public synchronized SurfaceTextureEntry createSurfaceTexture() {
            long id = nextTextureId++;
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            return new SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return surfaceTexture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public void release() {
                    surfaceTexture.release();
                }
            };
        }
    }
}
