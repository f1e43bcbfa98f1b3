/*
 * Wraps an Android Bitmap that is made blank, decoded from an asset, a stream or bytes, or built
 * from pixels. Only createBlank gives a mutable bitmap with its own Graphics; decoded images have
 * none. totalBytes is a static tally of byteSize over createBlank and fromPixels images, which
 * recycle takes back; decoded images count as zero.
 */
package com.tencent.qqxlzhangqu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

public class Image {
	private Bitmap bitmap;
	Graphics graphics;
	public int byteSize;
	public static int totalBytes = 0;

	public Image() {
		this.byteSize = 0;
	}

	/**
	 * Two bytes per RGB_565 pixel, so 100x50 adds 10000. The full-size clip is saved so that
	 * Graphics.setClipRect can restore to it.
	 */
	public static Image createBlank(int width, int height) {
		Image image = new Image();
		image.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		image.graphics = new Graphics(new Canvas(image.bitmap));
		image.graphics.clipRect(0, 0, width, height);
		image.graphics.getCanvas().save(Canvas.CLIP_SAVE_FLAG);
		image.byteSize = (width * height * 2);
		totalBytes += image.byteSize;
		return image;
	}

	public static Image fromStream(InputStream stream) {
		Image image = new Image();
		image.bitmap = BitmapFactory.decodeStream(stream, null, null);
		image.graphics = null;
		return image;
	}

	public static Image fromAsset(String path) {
		try {
			// Asset paths are relative, so a leading slash is dropped; a path that cannot be
			// opened is logged and null is returned.
			if (path.charAt(0) == '/')
				path = path.substring(1);

			InputStream stream = GLLib.context.getAssets().open(path);
			Image image = fromStream(stream);
			stream.close();

			return image;

		} catch (IOException e) {
			GLLib.debugError("can't open " + path);
		}

		return null;
	}

	public static Image fromBytes(byte[] data, int offset, int length) {

		Image image = new Image();
		image.bitmap = BitmapFactory.decodeByteArray(data, offset, length);

		image.graphics = null;
		return image;
	}

	public static Image fromPixels(int[] pixels, int width, int height,
			boolean hasAlpha) {
		Image image = new Image();

		// ARGB_8888 counts four bytes per pixel and RGB_565 two; both bitmaps come back immutable
		// from Bitmap.createBitmap, so getGraphics gives null for them.
		if (hasAlpha) {
			image.bitmap = Bitmap.createBitmap(pixels, width, height,
					Bitmap.Config.ARGB_8888);
			image.byteSize = (width * height * 4);
			totalBytes += image.byteSize;
		} else {
			image.bitmap = Bitmap.createBitmap(pixels, width, height,
					Bitmap.Config.RGB_565);
			image.byteSize = (width * height * 2);
			totalBytes += image.byteSize;
		}

		image.graphics = null;
		return image;
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}

	public Graphics getGraphics() {
		if (this.bitmap.isMutable())
			return this.graphics;

		System.out.println("Error, this image is unmutable");
		return null;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public void recycle() {
		// byteSize is zeroed so that a second call subtracts nothing more.
		totalBytes -= this.byteSize;
		this.byteSize = 0;
		if ((this.bitmap != null) && (!this.bitmap.isRecycled())) {
			this.bitmap.recycle();
		}

	}
}
