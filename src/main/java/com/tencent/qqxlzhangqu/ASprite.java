package com.tencent.qqxlzhangqu;

/**
 * The engine's sprite: one image cut into modules (rectangles), frames (modules placed at offsets,
 * with flip flags) and animations (frames with offsets and times), plus recoloured copies of the
 * image (palettes) and module mappings.
 *
 * Data, as returned by the pack reader (GLLib.packReadData), little-endian like the pack:
 * <pre>
 * u16 moduleCount;  per module:  u8 type, u16 x, u16 y, u16 w, u16 h   (rectangle in the image;
 *                                type 100 and up is a FrameSprite slot, else 0)
 * u16 frameCount;   per frame:   u16 n, then n times: u8 id, u8 flags, s16 x, s16 y
 *                                flags: 1 mirror X, 2 mirror Y, 0x10 id is a frame,
 *                                0xc0 the id's bits 8 and 9
 * u16 animCount;    per anim:    u16 n, then n times: u16 frame, u8 time, s16 x, s16 y
 * u8 mappingCount;  per mapping: moduleCount times u16 module (module i is drawn as this one)
 * the rest:         the image, a PNG
 * </pre>
 * Every rectangle given out is {x, y, w, h}. A mirrored frame stays inside its own bounding box,
 * so a corner frame drawn mirrored at x + w - frameWidth ends flush at x + w.
 */
class ASprite {
    static final int[] transformFlags = {0, 1, 2, 3};
    /** Shared scratch pixels: palettes are made in it, and ImageCache reuses it (1024 at least). */
    static int[] pixelBuffer;
    // flags & 3 to Graphics.drawImageRegion transforms: none, mirror, flip, rotate 180
    private static final int[] REGION_TRANSFORMS = {0, 2, 1, 3};
    private static final int[] tmpRect = new int[4];
    private static int paintDepth;

    private Image image;
    private Image[] palettes;
    private int palette = -1;
    private int[] moduleX, moduleY, moduleW, moduleH;
    int[] moduleTypes;
    int[] frameModuleStart;
    byte[] frameModuleIds;
    byte[] frameModuleFlags;
    private short[] frameModuleX, frameModuleY;
    private int[] animStart;
    private int[] aframeFrame, aframeTime, aframeX, aframeY;
    short[][] moduleMappings;
    int currentMapping = -1;

    static int[] getPixelBuffer() {
        return pixelBuffer;
    }

    void load(byte[] data, int offset) {
        int count = GLLib.readUnsignedShortLE(data, offset);
        offset += 2;
        moduleTypes = new int[count];
        moduleX = new int[count];
        moduleY = new int[count];
        moduleW = new int[count];
        moduleH = new int[count];
        for (int i = 0; i < count; i++, offset += 9) {
            moduleTypes[i] = data[offset] & 0xff;
            moduleX[i] = GLLib.readUnsignedShortLE(data, offset + 1);
            moduleY[i] = GLLib.readUnsignedShortLE(data, offset + 3);
            moduleW[i] = GLLib.readUnsignedShortLE(data, offset + 5);
            moduleH[i] = GLLib.readUnsignedShortLE(data, offset + 7);
        }
        count = GLLib.readUnsignedShortLE(data, offset);
        offset += 2;
        frameModuleStart = new int[count + 1];
        int total = 0;
        for (int i = 0, p = offset; i < count; i++) {
            int n = GLLib.readUnsignedShortLE(data, p);
            frameModuleStart[i] = total;
            total += n;
            p += 2 + n * 6;
        }
        frameModuleStart[count] = total;
        frameModuleIds = new byte[total];
        frameModuleFlags = new byte[total];
        frameModuleX = new short[total];
        frameModuleY = new short[total];
        for (int f = 0; f < count; f++) {
            offset += 2;
            for (int i = frameModuleStart[f]; i < frameModuleStart[f + 1]; i++, offset += 6) {
                frameModuleIds[i] = data[offset];
                frameModuleFlags[i] = data[offset + 1];
                frameModuleX[i] = GLLib.readShortLE(data, offset + 2);
                frameModuleY[i] = GLLib.readShortLE(data, offset + 4);
            }
        }
        count = GLLib.readUnsignedShortLE(data, offset);
        offset += 2;
        animStart = new int[count + 1];
        total = 0;
        for (int i = 0, p = offset; i < count; i++) {
            int n = GLLib.readUnsignedShortLE(data, p);
            animStart[i] = total;
            total += n;
            p += 2 + n * 7;
        }
        animStart[count] = total;
        aframeFrame = new int[total];
        aframeTime = new int[total];
        aframeX = new int[total];
        aframeY = new int[total];
        for (int a = 0; a < count; a++) {
            offset += 2;
            for (int i = animStart[a]; i < animStart[a + 1]; i++, offset += 7) {
                aframeFrame[i] = GLLib.readUnsignedShortLE(data, offset);
                aframeTime[i] = data[offset + 2] & 0xff;
                aframeX[i] = GLLib.readShortLE(data, offset + 3);
                aframeY[i] = GLLib.readShortLE(data, offset + 5);
            }
        }
        count = data[offset++] & 0xff;
        moduleMappings = new short[count][moduleTypes.length];
        for (int m = 0; m < count; m++) {
            for (int i = 0; i < moduleTypes.length; i++, offset += 2) {
                moduleMappings[m][i] = GLLib.readShortLE(data, offset);
            }
        }
        image = Image.fromBytes(data, offset, data.length - offset);
    }

    void unload() {
        image = null;
        palettes = null;
        moduleTypes = null;
        frameModuleStart = null;
        frameModuleIds = null;
        frameModuleFlags = null;
        animStart = null;
        moduleMappings = null;
    }

    int getModuleCount() {
        return moduleTypes.length;
    }

    int getModuleWidth(int module) {
        return moduleW[module];
    }

    int getModuleHeight(int module) {
        return moduleH[module];
    }

    int getModuleType(int module) {
        return moduleTypes[module];
    }

    int getFrameCount() {
        return frameModuleStart.length - 1;
    }

    int getFModuleCount(int frame) {
        return frameModuleStart[frame + 1] - frameModuleStart[frame];
    }

    /** The id of module i of the frame, before mapping (a frame id when flag 0x10 is set). */
    int getModuleOfFrame(int frame, int i) {
        int fm = frameModuleStart[frame] + i;
        return frameModuleIds[fm] & 0xff | (frameModuleFlags[fm] & 0xc0) << 2;
    }

    int getFrameModuleX(int fm) {
        return frameModuleX[fm];
    }

    int getFrameModuleY(int fm) {
        return frameModuleY[fm];
    }

    int getFrameModuleY(int frame, int i) {
        return frameModuleY[frameModuleStart[frame] + i];
    }

    int getFrameModuleWidth(int frame, int i) {
        getFModuleRect(frame, i, tmpRect, 0);
        return tmpRect[2];
    }

    int getFrameWidth(int frame) {
        getFrameRect(frame, -1, tmpRect);
        return tmpRect[2];
    }

    int getFrameHeight(int frame) {
        getFrameRect(frame, -1, tmpRect);
        return tmpRect[3];
    }

    /**
     * Module i of the frame relative to the frame's origin, mapped as painting maps it. The flags
     * mirror it inside the frame's box, as paintFrame does.
     */
    void getFModuleRect(int frame, int i, int[] rect, int flags) {
        int fm = frameModuleStart[frame] + i;
        int id = getModuleOfFrame(frame, i);
        int x = frameModuleX[fm];
        int y = frameModuleY[fm];
        int w, h;
        if ((frameModuleFlags[fm] & 0x10) != 0) {
            getFrameRect(id, -1, rect);
            x += rect[0];
            y += rect[1];
            w = rect[2];
            h = rect[3];
        } else {
            if (currentMapping >= 0) {
                id = moduleMappings[currentMapping][id];
            }
            w = moduleW[id];
            h = moduleH[id];
        }
        if ((flags & 3) != 0) {
            getFrameRect(frame, -1, rect);
            if ((flags & 1) != 0) {
                x = 2 * rect[0] + rect[2] - x - w;
            }
            if ((flags & 2) != 0) {
                y = 2 * rect[1] + rect[3] - y - h;
            }
        }
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    /** The bounding box of the frame (module -1) or of one of its modules, relative to its origin. */
    void getFrameRect(int frame, int module, int[] rect) {
        if (module >= 0) {
            getFModuleRect(frame, module, rect, 0);
            return;
        }
        int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        for (int i = 0; i < getFModuleCount(frame); i++) {
            getFModuleRect(frame, i, rect, 0);
            if (i == 0 || rect[0] < x0) x0 = rect[0];
            if (i == 0 || rect[1] < y0) y0 = rect[1];
            if (i == 0 || rect[0] + rect[2] > x1) x1 = rect[0] + rect[2];
            if (i == 0 || rect[1] + rect[3] > y1) y1 = rect[1] + rect[3];
        }
        rect[0] = x0;
        rect[1] = y0;
        rect[2] = x1 - x0;
        rect[3] = y1 - y0;
    }

    /** The frame's box when it is painted at (x, y); mirroring keeps it in place. */
    void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
        getFrameRect(frame, -1, rect);
        rect[0] += x;
        rect[1] += y;
    }

    int getAFrameCount(int anim) {
        return animStart[anim + 1] - animStart[anim];
    }

    int getAnimFrame(int anim, int aframe) {
        return aframeFrame[animStart[anim] + aframe];
    }

    int getAFrameTime(int anim, int aframe) {
        return aframeTime[animStart[anim] + aframe];
    }

    int getAFrameOffsetX(int anim, int aframe) {
        return aframeX[animStart[anim] + aframe];
    }

    int getAFrameOffsetY(int anim, int aframe) {
        return aframeY[animStart[anim] + aframe];
    }

    int getAnimFrameHeight(int anim, int aframe) {
        return getFrameHeight(getAnimFrame(anim, aframe));
    }

    /** Rectangle of module layer of the animation frame's frame, without the animation offset. */
    void getAFrameModuleRect(int anim, int aframe, int layer, int[] rect, int flags) {
        getFModuleRect(getAnimFrame(anim, aframe), layer, rect, flags);
    }

    void getAFrameRect(int[] rect, int anim, int aframe, int x, int y, int flags) {
        getFrameRect(rect, getAnimFrame(anim, aframe), x + offsetX(anim, aframe, flags), y + offsetY(anim, aframe, flags), flags);
    }

    // animation offsets mirror with the animation
    private int offsetX(int anim, int aframe, int flags) {
        return (flags & 1) != 0 ? -getAFrameOffsetX(anim, aframe) : getAFrameOffsetX(anim, aframe);
    }

    private int offsetY(int anim, int aframe, int flags) {
        return (flags & 2) != 0 ? -getAFrameOffsetY(anim, aframe) : getAFrameOffsetY(anim, aframe);
    }

    void paintAFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        paintFrame(g, getAnimFrame(anim, aframe), x + offsetX(anim, aframe, flags), y + offsetY(anim, aframe, flags), flags);
    }

    /**
     * Mirrored frames are drawn inside their own box: the anchor moves by the box, and each
     * module is then mirrored about it (paintFrameModule). Frames nested in a frame are mirrored
     * about the anchor alone.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        if (paintDepth == 0 && (flags & 3) != 0) {
            getFrameRect(frame, -1, tmpRect);
            if ((flags & 1) != 0) {
                x += 2 * tmpRect[0] + tmpRect[2];
            }
            if ((flags & 2) != 0) {
                y += 2 * tmpRect[1] + tmpRect[3];
            }
        }
        paintDepth++;
        try {
            for (int i = 0; i < getFModuleCount(frame); i++) {
                paintFrameModule(g, frame, i, x, y, flags);
            }
        } finally {
            paintDepth--;
        }
    }

    /** Paints module i of the frame; mirrored axes place it on the other side of the anchor. */
    void paintFrameModule(Graphics g, int frame, int i, int x, int y, int flags) {
        int fm = frameModuleStart[frame] + i;
        int fmFlags = frameModuleFlags[fm] & 0xff;
        int id = getModuleOfFrame(frame, i);
        boolean nested = (fmFlags & 0x10) != 0;
        if (!nested && currentMapping >= 0) {
            id = moduleMappings[currentMapping][id];
        }
        int w = nested ? 0 : moduleW[id];
        int h = nested ? 0 : moduleH[id];
        x += (flags & 1) != 0 ? -(w + frameModuleX[fm]) : frameModuleX[fm];
        y += (flags & 2) != 0 ? -(h + frameModuleY[fm]) : frameModuleY[fm];
        if (nested) {
            paintFrame(g, id, x, y, (fmFlags ^ flags) & 0xf);
        } else {
            paintModule(g, id, x, y, (fmFlags ^ flags) & 0xf);
        }
    }

    void paintModule(Graphics g, int module, int x, int y, int flags) {
        Image img = palettes != null && palette >= 0 && palette < palettes.length && palettes[palette] != null ? palettes[palette] : image;
        paintModuleImage(g, img, module, x, y, flags);
    }

    /** Paints the module's rectangle of the given image, which is laid out like this sprite's. */
    void paintModuleImage(Graphics g, Image img, int module, int x, int y, int flags) {
        if (moduleW[module] > 0 && moduleH[module] > 0) {
            g.drawImageRegion(img, moduleX[module], moduleY[module], moduleW[module], moduleH[module], REGION_TRANSFORMS[flags & 3], x, y, 0);
        }
    }

    /**
     * Makes palette p: a copy of the image with colours replaced. data holds pairs of
     * little-endian ARGB ints (colour, replacement). setPalette(p) then paints with it.
     */
    void loadPalette(int p, byte[] data) {
        if (palettes == null || palettes.length <= p) {
            Image[] grown = new Image[p + 1];
            if (palettes != null) {
                System.arraycopy(palettes, 0, grown, 0, palettes.length);
            }
            palettes = grown;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (pixelBuffer == null || pixelBuffer.length < w * h) {
            pixelBuffer = new int[GLLib.max(1024, w * h)];
        }
        image.getBitmap().getPixels(pixelBuffer, 0, w, 0, 0, w, h);
        for (int i = 0; i < w * h; i++) {
            for (int j = 0; j + 8 <= data.length; j += 8) {
                if (pixelBuffer[i] == GLLib.readIntLE(data, j)) {
                    pixelBuffer[i] = GLLib.readIntLE(data, j + 4);
                    break;
                }
            }
        }
        palettes[p] = Image.fromPixels(pixelBuffer, w, h, true);
    }

    /** Palettes not loaded paint the image as it is. */
    void setPalette(int p) {
        palette = p;
    }

    /** Selects module mapping n (-1: none), e.g. the look of a character frame. */
    void setMapping(int n) {
        currentMapping = n < moduleMappings.length ? n : -1;
    }

    /** Selects module mapping n (-1: none): a counter shows its number through a mapping. */
    void setNumber(int n) {
        setMapping(n);
    }
}
