// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Engine side. Producers get increasing ids (from 1) and a real Surface over a detached
 * SurfaceTexture. The host plays Flutter's surface lifecycle with cleanupSurface/restoreSurface;
 * callbacks run synchronously on the caller's thread.
 */
public final class LocalTextureRegistry implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Long, Producer> producers = new ConcurrentHashMap<>();

    @Override
    public SurfaceProducer createSurfaceProducer() {
        Producer p = new Producer(nextId.getAndIncrement());
        producers.put(p.id, p);
        return p;
    }

    /** The live (not released) producer with this id, or null. */
    public Producer getProducer(long id) {
        return producers.get(id);
    }

    /** Tells the producer's callback onSurfaceCleanup(), then releases its surface. */
    public void cleanupSurface(long id) {
        live(id).cleanup();
    }

    /** Makes a new surface (current size), then tells the producer's callback onSurfaceAvailable(). */
    public void restoreSurface(long id) {
        live(id).restore();
    }

    private Producer live(long id) {
        Producer p = producers.get(id);
        if (p == null) throw new IllegalStateException("No live surface producer " + id);
        return p;
    }

    public final class Producer implements SurfaceProducer {
        private final long id;
        private int width, height;
        private boolean released;
        private Callback callback;
        private SurfaceTexture texture;
        private Surface surface;

        private Producer(long id) {
            this.id = id;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public synchronized void release() {
            if (released) return;
            released = true;
            callback = null;
            releaseSurface();
            producers.remove(id);
        }

        @Override
        public synchronized void setSize(int width, int height) {
            checkLive();
            if (width <= 0 || height <= 0) throw new IllegalArgumentException("size must be positive: " + width + "x" + height);
            this.width = width;
            this.height = height;
            if (texture != null) texture.setDefaultBufferSize(width, height);
        }

        @Override
        public synchronized int getWidth() {
            checkLive();
            return width;
        }

        @Override
        public synchronized int getHeight() {
            checkLive();
            return height;
        }

        /** Created on first call after setSize; the same Surface until it is cleaned up. */
        @Override
        public synchronized Surface getSurface() {
            checkLive();
            if (surface == null) createSurface();
            return surface;
        }

        @Override
        public synchronized void setCallback(Callback callback) {
            checkLive();
            this.callback = callback;
        }

        private void cleanup() {
            Callback cb;
            synchronized (this) {
                checkLive();
                if (surface == null) throw new IllegalStateException("Producer " + id + " has no surface to clean up");
                cb = callback;
            }
            if (cb != null) cb.onSurfaceCleanup();
            synchronized (this) {
                releaseSurface();
            }
        }

        private void restore() {
            Callback cb;
            synchronized (this) {
                checkLive();
                if (surface != null) throw new IllegalStateException("Producer " + id + " still has a surface; clean it up first");
                createSurface();
                cb = callback;
            }
            if (cb != null) cb.onSurfaceAvailable();
        }

        private void createSurface() {
            if (width <= 0 || height <= 0) throw new IllegalStateException("Producer " + id + ": call setSize before getSurface");
            texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(width, height);
            surface = new Surface(texture);
        }

        private void releaseSurface() {
            if (surface != null) surface.release();
            if (texture != null) texture.release();
            surface = null;
            texture = null;
        }

        private void checkLive() {
            if (released) throw new IllegalStateException("Surface producer " + id + " was released");
        }
    }
}
