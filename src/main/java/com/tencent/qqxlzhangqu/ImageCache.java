/*
 * Keeps up to three 32x32 solid-colour images, keyed by colour, and draws them tiled over a
 * rectangle; the other methods pass drawing calls straight to Graphics. selectImage must run
 * before fillTiled, because fillTiled reads the colour it stored in lastKey and looks the image up
 * in the shared static arrays. A colour not yet cached takes the next slot in round-robin order,
 * so a fourth colour replaces whichever slot is next, however recently it was used.
 */
package com.tencent.qqxlzhangqu;

abstract class ImageCache
{
   /**
    * Parallel arrays: images[i] is the tile for colour keys[i]; every key starts at 0 with no
    * image.
    */
   private static Image[] images = new Image[3];
   private static int[] keys = new int[3];
   private static int nextSlot = 0;
   /**
    * Colour of the latest selectImage call; fillTiled tiles with its image.
    */
   private static int lastKey;

   public static void selectImage(final int color) {
       lastKey = color;
       final int index = findSlot(color);
       // A reused slot still holds another colour's image, so that image is dropped and rebuilt
       // below.
       if (color != keys[index]) {
           keys[index] = color;
           images[index] = null;
       }
       // Also covers the first use of colour 0, which matches slot 0's zero-initialised key while
       // its image is still null.
       if (images[index] == null) {
           images[index] = GLLib.createRGBImage(createPixels(color), 32, 32, true);
       }
   }
   
   static final void setColor(final Graphics graphics, final int color) {
       graphics.setColor(color);
   }
   
   static final void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
       graphics.setClipRect(x, y, width, height);
   }
   
   static final void fillArc(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
       graphics.fillArc(x, y, width, height, startAngle, arcAngle);
   }
   
   static final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
       // Any exception from the draw is ignored and nothing is drawn.
       try {
           graphics.drawImage(image, x, y, anchor);
       }
       catch (Exception ex) {}
   }
   
   static final void drawImageRegion(final Graphics graphics, final Image image, int srcX, int srcY, int srcWidth, int srcHeight, final int transform, final int x, final int y, final int anchor) {
       // clamp the source region to the image bounds
       if (srcX < 0) {
           // Trims the left edge: srcX -5 with width 20 becomes srcX 0 with width 15.
           srcWidth += srcX;
           srcX = 0;
       }
       // Trims the right edge: srcX 0 and width 15 on a 10-pixel-wide image give width 10; an
       // exact fit adds 0.
       if (srcX + srcWidth >= image.getWidth()) {
           srcWidth += image.getWidth() - (srcX + srcWidth);
       }
       if (srcY < 0) {
           srcHeight += srcY;
           srcY = 0;
       }
       if (srcY + srcHeight >= image.getHeight()) {
           srcHeight += image.getHeight() - (srcY + srcHeight);
       }
       // A region lying wholly outside the image ends with zero or negative size and is skipped.
       if (srcHeight > 0 && srcWidth > 0) {
           try {
               graphics.drawImageRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
           }
           catch (IllegalArgumentException ex) {}
           catch (Exception ex2) {}
       }
   }
   
   /**
    * Returns the slot already holding the colour, else the next round-robin slot; with nextSlot 2
    * it returns 2 and nextSlot wraps to 0.
    */
   private static int findSlot(final int color) {
       for (int i = 0; i < 3; ++i) {
           if (ImageCache.keys[i] == color) {
               return i;
           }
       }
       final int slot = nextSlot;
       nextSlot++;
       nextSlot %= 3;
       return slot;
   }
   
   static final void drawLine(final Graphics graphics, final int x1, final int y1, final int x2, final int y2) {
       graphics.drawLine(x1, y1, x2, y2);
   }
   
   static final void drawArcOutline(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
       graphics.drawArcOutline(x, y, width, height, startAngle, arcAngle);
   }
   
   static final void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
       graphics.fillRect(x, y, width, height);
   }
   
   static final void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
       graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }
   
   private static int[] createPixels(final int color) {
       int[] pixels;
       // Reuses the sprite pixel buffer when one exists, otherwise allocates 1024 ints; either way
       // the first 1024 entries get the colour, one per pixel of a 32x32 tile.
       if (ASprite.pixelBuffer != null) {
           pixels = ASprite.getPixelBuffer();
       }
       else {
           pixels = new int[1024];
       }
       for (int i = 0; i < 1024; ++i) {
           pixels[i] = color;
       }
       return pixels;
   }
   
   /**
    * Returns null when no slot holds the colour.
    */
   private static Image findImage(final int color) {
       for (int i = 0; i < 3; ++i) {
           if (ImageCache.keys[i] == color) {
               return images[i];
           }
       }
       return null;
   }
   
   static final void drawRectOutline(final Graphics graphics, final int x, final int y, final int width, final int height) {
       graphics.drawRectOutline(x, y, width, height);
   }
   
   public static void fillTiled(final Graphics graphics, final int x, final int y, final int width, final int height) {
      final int clipX = graphics.getClipX();
      final int clipY = graphics.getClipY();
      final int clipWidth = graphics.getClipWidth();
      final int clipHeight = graphics.getClipHeight();
      // Intersects the requested rectangle with the current clip: clip 0,0,100,100 and rectangle
      // 90,10,50,20 give start 90,10 and an area of 10x20.
      int startX = (x > clipX) ? x : clipX;
      final int startY = (y > clipY) ? y : clipY;
      final int areaWidth = ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - startX;
      final int areaHeight = ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - startY;
      // Nothing is drawn when the rectangle lies outside the clip.
      if (areaWidth > 0 && areaHeight > 0) {
         setClipRect(graphics, startX, startY, areaWidth, areaHeight);
         final Image image = findImage(ImageCache.lastKey);
         final int endX = areaWidth + startX;
         final int endY = areaHeight + startY;
         // cover the visible area with 32x32 tiles
         for (; startX < endX; startX += 32) {
            for (int tileY = startY; tileY < endY; tileY += 32) {
               // Tiles start at the clipped corner rather than at x,y, and the temporary clip cuts
               // the last row and column to size.
               drawImage(graphics, image, startX, tileY, 0x10 | 0x4);
            }
         }
         // The caller's clip is restored only on this branch; the early exit never changed it.
         setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
      }
   }
}
