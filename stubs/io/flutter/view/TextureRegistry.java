// Host stand-in for Flutter's io.flutter.view.TextureRegistry. Only the members MainActivity calls.
package io.flutter.view;

import android.graphics.SurfaceTexture;

/**
 * Creates textures that native code draws into and the Dart side shows by id.
 */
public interface TextureRegistry {

    SurfaceTextureEntry createSurfaceTexture();

    /** One registered texture. */
    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
