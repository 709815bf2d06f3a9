// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    /**
     * Only producers here; Flutter's TextureRegistry also creates SurfaceTexture and image
     * textures.
     */
    SurfaceProducer createSurfaceProducer();

    interface TextureEntry {
        long id();

        void release();
    }

    interface SurfaceProducer extends TextureEntry {
        void setSize(int width, int height);

        int getWidth();

        int getHeight();

        Surface getSurface();

        void setCallback(Callback callback);

        interface Callback {
            /** A new surface is available; fetch it with getSurface(). */
            default void onSurfaceAvailable() {}

            /** The current surface is about to be released; stop drawing into it. */
            default void onSurfaceCleanup() {}
        }
    }
}
