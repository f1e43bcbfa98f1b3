/*
 * Hosts the game on a SurfaceView. The constructor builds a GameHandler, a RenderThread bound to
 * this view's surface holder, and the process-wide static CGame, which only the first view
 * creates. Surface callbacks start the render thread's loop when the surface is created, and clear
 * and join it when the surface is destroyed. Size changes go both to the render thread and to the
 * static scale and offsets that fit a 480x320 layout to the view. Key and touch events are passed
 * on to the render thread, and widget text and exit requests reach it as Bundle messages tagged by
 * "msg_type".
 */
package com.tencent.qqxlzhangqu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class GameView extends SurfaceView implements SurfaceHolder.Callback,
		View.OnTouchListener, GestureDetector.OnGestureListener {
	Context context;
	Dialog exitDialog;

	private GestureDetector gestureDetector;
	private RenderThread gameThread;
	/**
	 * Static, so it outlives any one view; a later GameView reuses it together with the handler it
	 * was first built with.
	 */
	static CGame game = null;
	private Handler handler;

	boolean started;

	/**
	 * Posting through the render thread's handler means the text change is handled on that thread;
	 * type 7 carries the text and the form and widget ids.
	 */
	public void sendWidgetText(int formId, int widgetId, String text) {
		Message message = gameThread.getHandler().obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("msg_type", 7);
		bundle.putString("msg_curtext", text);
		bundle.putInt("msg_formID", formId);
		bundle.putInt("msg_widgetID", widgetId);
		message.setData(bundle);
		gameThread.getHandler().sendMessage(message);
	}

	/**
	 * viewActive is a static of CGame; the write is skipped, and isActive reports false, until a
	 * game exists.
	 */
	public void setActive(boolean value) {
		if (game != null)
			CGame.viewActive = value;
	}

	public boolean isActive() {
		return game != null ? CGame.viewActive : false;
	}

	/**
	 * When CGame.handlesBack() holds, the exit goes to the render thread as a type 8 message; otherwise the
	 * confirmation dialog opens at once.
	 */
	public void requestExit() {
		if (CGame.handlesBack()) {
			Message message = gameThread.getHandler().obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("msg_type", 8);
			message.setData(bundle);
			gameThread.getHandler().sendMessage(message);
		} else {
			showExitDialog();
		}
	}

	public void showExitDialog() {
		exitDialog.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.gameThread.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return this.gameThread.onKeyUp(keyCode, event);
	}

	public static float scaleX = 1, scaleY = 1;
	public static int offsetX = 0, offsetY = 0;
	public static float scale = 1;

	/**
	 * Fits the 480x320 layout by the smaller ratio and centres it on the other axis. Example: an
	 * 800x480 view gives scaleX 1.667 and scaleY 1.5, so scale is 1.5 and offsetX is (800 - 720) /
	 * 2 = 40. With equal ratios, scale keeps scaleX and both offsets are 0.
	 */
	void updateScale(int w, int h) {
		scaleX = w / 480.0f;
		scaleY = h / 320.0f;
		scale = scaleX;
		if (scaleX > scaleY) {
			scale = scaleY;
			offsetX = (int) ((w - scale * 480) / 2);
			offsetY = 0;
		} else if (scaleX < scaleY) {
			scale = scaleX;
			offsetX = 0;
			offsetY = (int) ((h - scale * 320) / 2);
		} else {
			offsetX = 0;
			offsetY = 0;
		}
	}

	public void onLongPress(MotionEvent e) {
	}

	public static CGame getGame() {
		return game;
	}

	public RenderThread getGameThread() {
		return this.gameThread;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public boolean onTouch(View view, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * The handler is made first because both RenderThread and CGame take it. The holder callback
	 * is registered here so that surfaceCreated starts the loop once the surface exists.
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		this.started = false;

		this.handler = new GameHandler(this);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		this.gameThread = new RenderThread(this, holder, context,
				this.handler);
		if (game == null) {
			game = new CGame(null, null, context, this.handler);
		}

		createExitDialog();

		setFocusable(true);
		// game is non-null at this point, so this call does clear CGame.viewActive.
		setActive(false);

		setLongClickable(true);
		setOnTouchListener(this);

		gestureDetector = new GestureDetector(this);
		gestureDetector.setIsLongpressEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.gameThread.onTouchEvent(event);
	}

	/**
	 * Losing window focus makes the render thread wait for the surface, as QQXL.onPause also does.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus)
			this.gameThread.waitForSurface();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateScale(w, h);
	}

	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {

		this.gameThread.onSizeChanged(width, height);

	}

	/**
	 * surfaceCreated runs again after the surface is recreated, and starts the render loop again
	 * in a new thread. The flag keeps a second loop from starting while one runs.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (!this.started) {
			this.gameThread.loop = new Thread(this.gameThread);
			this.gameThread.loop.start();
			this.started = true;
		}
	}

	/**
	 * Ends the render loop and waits for its last frame, so the surface is no longer drawn on.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing started lets the next surfaceCreated start a fresh thread; any exception from
		// the join is swallowed.
		Thread loop = this.gameThread.loop;
		this.gameThread.loop = null;
		this.started = false;
		try {
			loop.join();
		} catch (Exception e) {
		}
	}

	private void createExitDialog() {

		View dialogView = LayoutInflater.from(context).inflate(R.layout.exit_dialog, null);

		// Confirm goes to ExitDialogListener; Cancel and dismissing the dialog both go to
		// FocusOnClickListener.
		exitDialog = new AlertDialog.Builder(context).setIcon(R.drawable.appicon).setTitle(R.string.exit_title).setView(dialogView)
				.setPositiveButton(R.string.confirm, new ExitDialogListener(this))
				.setNegativeButton(R.string.cancel, new FocusOnClickListener(this))
				.setOnCancelListener(new FocusOnClickListener(this)).create();
	}

}
