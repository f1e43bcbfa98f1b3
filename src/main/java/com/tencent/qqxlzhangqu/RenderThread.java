/*
 * Drives the game's frame loop on its own thread and forwards input to it. Each pass of run locks
 * the surface canvas, updates the game between CGame.beginFrame and endFrame, repaints a 480 by
 * 320 RGB_565 offscreen bitmap when the view is not active, then draws that bitmap scaled by
 * GameView.scale at GameView's offsets and posts it, sleeping out the rest of a 62 ms frame. Key
 * and touch handlers pass events on, translating touches into bitmap coordinates, then hold the
 * calling thread for up to 50 ms. getHandler exposes a MessageHandler bound to this object.
 */
package com.tencent.qqxlzhangqu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

class RenderThread extends Thread
{
    private Canvas bufferCanvas;
    private Bitmap buffer;
    private SurfaceHolder holder;
    private Context context;
    private byte[] lock = new byte[0];
    private int frameIndex = -1;
    /**
     * Flags 3 are Paint's anti-alias and bitmap-filter bits, which this filter clears when the
     * bitmap is scaled to the screen.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 3);
    private Handler uiHandler;
    private Handler handler = new MessageHandler(this);

    /**
     * The thread running the render loop; GameView sets it at surfaceCreated and clears it at
     * surfaceDestroyed, and the loop ends once it no longer names its thread.
     */
    volatile Thread loop;

    final GameView gameView;
    
    public RenderThread(GameView gameView, SurfaceHolder surfaceholder, Context gameContext, Handler handler)
    {
        super();
        this.gameView = gameView;
        holder = surfaceholder;
        uiHandler = handler;
        context = gameContext;
        buffer = Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565);
        bufferCanvas = new Canvas(buffer);
        bufferCanvas.save(Canvas.CLIP_SAVE_FLAG);
    }

    private void drawGame(Canvas canvas)
    {
       CGame.paint(canvas);
       gameView.game.afterPaint();
    }

    private void updateGame()
    {
    	CGame.beginFrame();
    	gameView.game.update();
    	CGame.endFrame();
    }

    /**
     * Returns as soon as the holder's monitor can be taken, so it only waits while another thread
     * holds it.
     */
    public void waitForSurface()
    {
        synchronized (holder)
        {
            return;
        }
    }

    public void onSizeChanged(int width, int height)
    {
    }

    /**
     * Pauses the calling thread for up to 50 ms after each key event. Nothing in this class
     * notifies lock, so every wait runs to its timeout unless interrupted. Back is left to the
     * activity, whose onKeyDown asks for exit.
     */
    boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	CGame.keyPressed(keyCode, event);
        synchronized (lock)
        {
            try
            {
                lock.wait(50L);
            }
            catch (InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
            return keyCode != KeyEvent.KEYCODE_BACK;
        }
    }

    boolean onTouchEvent(MotionEvent motionEvent)
    {
        float screenX = motionEvent.getX();
        float screenY = motionEvent.getY();
        // Inverts the scale and offset used when drawing; e.g. scale 2 and offsetX 40 map a touch
        // at x 240 to (240 - 40) / 2 = 100.
        int x = (int)((screenX - GameView.offsetX) / GameView.scale);
        int y = (int)((screenY - GameView.offsetY) / GameView.scale);
        // Down, up and move go to the game; any other action is still throttled but not forwarded.
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            gameView.game.pointerPressed(x, y);
        else
        if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            gameView.game.pointerReleased(x, y);
        else
        if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            gameView.game.pointerDragged(x, y);
        synchronized(lock)
        {
            try
            {
                lock.wait(50L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }
        return true;
    }

    public Handler getHandler()
    {
        return handler;
    }

    boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	CGame.keyReleased(keyCode, event);
        synchronized(lock)
        {
            try
            {
                lock.wait(50L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }
        return true;
    }

   

    public void run() {
        // Integer division gives 62 ms per frame, about 16 frames per second.
        long frameMs = 1000L / 16L;

        while (loop == Thread.currentThread()) {
            long time = GLLib.getTime();
            Canvas canvas = holder.lockCanvas(null);
            // With no canvas available, the game is neither updated nor drawn this pass, but the
            // frame still sleeps.
            if (canvas != null) {
               updateGame();
                canvas.setDrawFilter(drawFilter);
                // The bitmap is only repainted while isActive is false; otherwise its previous
                // contents are posted again.
                if (!gameView.isActive()) {
                    drawGame(bufferCanvas);
                }
                canvas.save();
                canvas.scale(GameView.scale, GameView.scale, 0, 0);
                // Offsets are divided by the scale because the canvas is already scaled, so the
                // bitmap lands at offsetX, offsetY on screen.
                canvas.drawBitmap(buffer, GameView.offsetX / GameView.scale,
                        GameView.offsetY / GameView.scale, null);
                canvas.restore();
                holder.unlockCanvasAndPost(canvas);
            }
            long elapsed = GLLib.getTime() - time;
            if (elapsed < frameMs) {
                time = frameMs - elapsed;
                // Only a negative elapsed time, from the clock going backwards, can push the wait
                // past one frame; it is capped at 62 ms.
                if (time > frameMs) {
                    time = frameMs;
                }
                SystemClock.sleep(time);
            } else {
                // An overrun frame still sleeps 1 ms so the loop never spins without pausing.
                SystemClock.sleep(1L);
            }
        }
    }
}
