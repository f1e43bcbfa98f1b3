/*
 * Puts an integer drawing API over an Android Canvas and a single Paint. Positions are given with
 * anchor bit flags, image regions with a transform code from 0 to 7, and the clip can be read back
 * through the getClip methods. The Paint is shared by every call, so the style, colour, alignment
 * and text settings left by one call stay in force for the next. clipBounds caches the clip:
 * clipRect reads it back from the canvas, while setClipRect writes the requested box and depends
 * on a saved canvas state it can restore to.
 */
package com.tencent.qqxlzhangqu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class Graphics {
	/**
	 * One char buffer shared by all instances, so drawChar need not allocate.
	 */
	static char[] charBuffer = new char[1];
	Canvas canvas;
	Font font;
	Paint paint;
	Rect clipBounds;

	public int getClipWidth() {
		return this.clipBounds.right - this.clipBounds.left;
	}

	public void drawChar(char ch, int x, int y, int anchor) {
		// 17, 20 and 24 are HCENTER, LEFT and RIGHT, each with TOP (16), in the bit values used by
		// anchorX; any other anchor leaves the previous alignment in place.
		switch (anchor) {
		case 17:
			this.paint.setTextAlign(Paint.Align.CENTER);
			break;
		case 20:
			this.paint.setTextAlign(Paint.Align.LEFT);
			break;
		case 24:
			this.paint.setTextAlign(Paint.Align.RIGHT);
			break;
		}

		charBuffer[0] = ch;
		this.paint.setAntiAlias(true);
		// Drawing at y plus the font's line height puts the text below y rather than on it.
		this.canvas.drawText(charBuffer, 0, 1, x, y + this.font.getLineHeight(), this.paint);
		this.paint.setAntiAlias(false);
	}

	public void setColor(int color) {
		this.paint.setColor(color);
	}

	public void clipRect(int x, int y, int w, int h) {
		// Canvas.clipRect intersects with the current clip, so the bounds are read back from the
		// canvas rather than taken from the arguments.
		this.canvas.clipRect(x, y, x + w, y + h);
		clipBounds = this.canvas.getClipBounds();
	}

	public void drawArcOutline(int x, int y, int w, int h, int startAngle, int arcAngle) {

		paint.setStyle(Paint.Style.STROKE);
		RectF rect = new RectF(x, y, x + w, y + h);
		// Angles go straight to Canvas.drawArc, in degrees clockwise from three o'clock; useCenter
		// false leaves the arc open.
		this.canvas.drawArc(rect, startAngle, arcAngle, false, this.paint);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Must run before drawChar or drawChars, which read this.font; the metrics are updated only
	 * after size and typeface are on the paint.
	 */
	public void setFont(Font font) {
		this.paint.setTypeface(font.getTypeface());
		this.paint.setTextSize(font.getSize());
		this.font = font;
		font.updateMetrics(this.paint);
	}

	public void drawImage(Image image, int x, int y,
			int anchor) {
		// Example: a 40x20 image with anchor 3 (HCENTER|VCENTER) at (100, 50) is drawn from (80,
		// 40).
		x = anchorX(x, image.getWidth(), anchor);
		y = anchorY(y, image.getHeight(), anchor);
		this.canvas.drawBitmap(image.getBitmap(), x, y, null);
	}

	/**
	 * Moves an anchor point to the left edge of a box w wide: HCENTER (1) and RIGHT (8) shift it,
	 * LEFT (4) or no horizontal bit keeps it.
	 */
	static int anchorX(int x, int w, int anchor) {
		// Example: x 100, w 40 and anchor 8 give 60. If both HCENTER and RIGHT are set, HCENTER
		// wins.
		return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
	}

	/**
	 * Moves an anchor point to the top edge of a box h high: VCENTER (2), BOTTOM (32) and
	 * BASELINE (64) shift it, TOP (16) or no vertical bit keeps it.
	 */
	static int anchorY(int y, int h, int anchor) {
		// 96 is BOTTOM|BASELINE, so both flags treat y as the bottom edge.
		return (anchor & 2) != 0 ? y - h / 2 : (anchor & 96) != 0 ? y - h : y;
	}

	public void drawImageRegion(Image image, int srcX,
			int srcY, int width, int height, int transform,
			int x, int y, int anchor) {
		// Transforms 4 to 7 turn the region a quarter, so it covers height x width on screen.
		x = anchorX(x, transform < 4 ? width : height, anchor);
		y = anchorY(y, transform < 4 ? height : width, anchor);
		// The canvas is flipped or rotated about the anchored corner (x, y), and dx and dy move
		// the clip box so that after the transform it lands back on the anchored box on screen.
		// The bitmap is drawn at the clip corner minus srcX and srcY, so only the region shows.
		// Example: transform 2 with width 30 and x 100 clips 70..100 before mirroring, which shows
		// at 100..130.
		canvas.save();

		int dx = 0;
		int dy = 0;
		switch (transform) {

		case 0:
			break;

		case 1:
			canvas.scale(-1.0F, 1F, x, y);
			canvas.rotate(180.0F, x, y);
			dy = height;

			break;

		case 2:
			canvas.scale(-1.0F, 1F, x, y);
			dx = width;

			break;

		case 3:

			canvas.rotate(180.0F, x, y);

			dy = height;
			dx = width;

			break;

		case 4:

			canvas.scale(-1.0F, 1F, x, y);
			canvas.rotate(90.0F, x, y);

			break;

		case 5:
			// A 90 degree turn maps the box x..x+width by y-height..y onto x..x+height by
			// y..y+width, the swapped size used when anchoring.
			canvas.rotate(90.0F, x, y);
			dy = height;
			break;
		case 6:
			canvas.rotate(270.0F, x, y);
			dx = width;
			break;
		case 7:
			canvas.scale(-1.0F, 1F, x, y);
			canvas.rotate(270.0F, x, y);
			dy = height;
			dx = width;

			break;

		default:
			break;

		}
		canvas.clipRect(x - dx, y - dy, x + width - dx, y + height - dy);
		canvas.drawBitmap(image.getBitmap(), (x - dx - srcX),
				(y - dy - srcY), null);
		// restore undoes both the transform and the clip.
		canvas.restore();
	}

	public void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
		switch (anchor) {
		case 17:
			this.paint.setTextAlign(Paint.Align.CENTER);
			break;
		case 20:
			this.paint.setTextAlign(Paint.Align.LEFT);
			break;
		case 24:
			this.paint.setTextAlign(Paint.Align.RIGHT);
			break;
		}

		this.paint.setAntiAlias(true);
		// y is shifted by the font's ascent, so here y acts as the top of the text, not its
		// baseline.
		canvas.drawText(chars, offset, length, x, y - this.font.getAscent(), this.paint);
		this.paint.setAntiAlias(false);
	}

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		this.paint = new Paint();
		clipBounds = new Rect();
	}

	public Graphics() {
		this.canvas = new Canvas();
		this.paint = new Paint();
		clipBounds = new Rect();
	}

	public void drawPixels(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha) {
		this.canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, null);
	}

	public int getClipHeight() {
		return this.clipBounds.bottom - this.clipBounds.top;
	}

	public void setClipRect(int x, int y, int w, int h) {
		// restore drops the previous clip, and the save lets the next call restore again; this
		// needs an earlier saved state to undo, such as the one Image.createBlank makes. The new
		// clip still intersects whatever clip remains, yet clipBounds records the requested box.
		canvas.restore();
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		this.clipBounds.left = x;
		this.clipBounds.top = y;
		this.clipBounds.right = (x + w);
		this.clipBounds.bottom = (y + h);
		canvas.clipRect(this.clipBounds);
	}

	public void fillArc(int x, int y, int w, int h,
			int startAngle, int arcAngle) {
		paint.setStyle(Paint.Style.FILL);
		RectF rect = new RectF(x, y, x + w, y + h);
		canvas.drawArc(rect, startAngle, arcAngle, true, paint);
	}

	public int getClipX() {
		return this.clipBounds.left;
	}

	public void drawRectOutline(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		RectF rect = new RectF(x, y, x + w, y + h);
		this.canvas.drawRect(rect, this.paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2,
			int x3, int y3) {
		paint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, paint);
	}

	public int getClipY() {
		return this.clipBounds.top;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		this.canvas.drawLine(x1, y1, x2, y2, this.paint);
	}

	public int getColor() {
		return this.paint.getColor();
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		RectF rect = new RectF(x, y, x + w, y + h);
		this.canvas.drawRect(rect, this.paint);
	}

	public Canvas getCanvas() {
		return this.canvas;
	}

	public Paint getPaint() {
		return this.paint;
	}
}
