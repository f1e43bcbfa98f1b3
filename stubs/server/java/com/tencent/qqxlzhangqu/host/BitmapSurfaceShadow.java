package com.tencent.qqxlzhangqu.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands for the phone's display: Robolectric's own SurfaceView holder hands out no canvas and
 * never reports a surface, so this shadow gives each SurfaceView a surface that is a bitmap of the
 * view's size. When the view is attached to its window, surfaceCreated and surfaceChanged are
 * called on the main thread; lockCanvas draws into the bitmap and unlockCanvasAndPost shows it
 * (it then holds the last frame). Without a surface, lockCanvas waits for one. Like a display's
 * refresh, lockCanvas holds the drawing thread back while the emulated clock runs ahead of the
 * real one, so game time passes at real speed. Register it with
 * {@code @Config(shadows = BitmapSurfaceShadow.class)}.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {
    @RealObject private SurfaceView surfaceView;
    private final BitmapHolder holder = new BitmapHolder();

    private static long realStart, clockStart = -1;

    /**
     * How far the emulated clock (SystemClock) is ahead of real time, counted from the first call
     * or from the last surface made.
     */
    static synchronized long clockAhead() {
        if (clockStart < 0) {
            startClock();
        }
        return (SystemClock.uptimeMillis() - clockStart) - (System.currentTimeMillis() - realStart);
    }

    private static synchronized void startClock() {
        realStart = System.currentTimeMillis();
        clockStart = SystemClock.uptimeMillis();
    }

    public static BitmapSurfaceShadow of(SurfaceView view) {
        return Shadow.extract(view);
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // posted, so that the view has been laid out when the surface gets its size
        surfaceView.post(new Runnable() {
            public void run() {
                int w = surfaceView.getWidth(), h = surfaceView.getHeight();
                if (w <= 0 || h <= 0) {
                    DisplayMetrics dm = surfaceView.getResources().getDisplayMetrics();
                    w = dm.widthPixels;
                    h = dm.heightPixels;
                }
                holder.create(w, h);
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        holder.destroy();
        reflector(SurfaceViewReflector.class, surfaceView).onDetachedFromWindow();
    }

    /** A copy of the last frame posted with unlockCanvasAndPost, or null before the first one. */
    public Bitmap lastFrame() {
        return holder.lastFrame();
    }

    public int postedFrames() {
        return holder.posted;
    }

    /** Waits (real time) until at least n frames have been posted; false on timeout. */
    public boolean awaitFrames(int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (holder.frameSignal) {
            while (holder.posted < n) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                holder.frameSignal.wait(left);
            }
        }
        return true;
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    /** SurfaceHolder whose surface is an ARGB_8888 bitmap. */
    static final class BitmapHolder implements SurfaceHolder {
        /** The longest a lockCanvas call waits for real time to catch up (ms). */
        private static final long MAX_PACE = 100;
        private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
        private final ReentrantLock surfaceLock = new ReentrantLock();
        final Object frameSignal = new Object();
        private volatile Bitmap bitmap;
        volatile int posted;
        private volatile boolean creating;
        private int format = PixelFormat.RGB_565;

        void create(int w, int h) {
            surfaceLock.lock();
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLACK);
                startClock();
            } finally {
                surfaceLock.unlock();
            }
            synchronized (this) {
                notifyAll();
            }
            creating = true;
            for (Callback c : callbacks) {
                c.surfaceCreated(this);
            }
            for (Callback c : callbacks) {
                c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
            }
            creating = false;
        }

        void destroy() {
            if (bitmap == null) {
                return;
            }
            for (Callback c : callbacks) {
                c.surfaceDestroyed(this);
            }
            surfaceLock.lock();
            try {
                bitmap = null;
            } finally {
                surfaceLock.unlock();
            }
        }

        /** The surface holds the last posted frame between unlockCanvasAndPost and lockCanvas. */
        Bitmap lastFrame() {
            surfaceLock.lock();
            try {
                Bitmap b = bitmap;
                return b == null || posted == 0 ? null : b.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                surfaceLock.unlock();
            }
        }

        /** Sleeps while the emulated clock is ahead of real time. */
        private static void pace() {
            try {
                Thread.sleep(Math.max(1, Math.min(clockAhead(), MAX_PACE)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
            this.format = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (bitmap == null) {
                // no surface (the app is in the background): the drawing thread rests until there
                // is one, rather than spinning on nulls and moving the emulated clock on
                synchronized (this) {
                    while (bitmap == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                }
            }
            pace();
            surfaceLock.lock();
            Bitmap b = bitmap;
            if (b == null) {
                surfaceLock.unlock();
                return null;
            }
            Canvas c = new Canvas(b);
            if (dirty != null) {
                c.clipRect(dirty);
            }
            return c;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (frameSignal) {
                posted++;
                frameSignal.notifyAll();
            }
            if (surfaceLock.isHeldByCurrentThread()) {
                surfaceLock.unlock();
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap b = bitmap;
            return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
