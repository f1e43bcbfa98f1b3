/*
 * Draws a tile map through a scrolling viewport, either painting visible tiles straight to the
 * target (unbuffered) or through a wrap-around offscreen buffer. In buffered mode, load sizes the
 * buffer in updateBounds, and scrollTo clamps the scroll and works out which row and column strips
 * became newly visible. draw then repaints only those strips (or everything when dirty) and copies
 * the buffer out in four quadrants. setSprite must run before setMapSize, because pixel sizes and
 * view tile counts use the tile size of frame 0. The static visibleCols/visibleRows and
 * drawWidth/drawHeight are shared by all instances and reflect the last updateBounds call.
 */
package com.tencent.qqxlzhangqu;

class TileMap
{
    private ASprite sprite;
    private byte[] headerData;
    private byte[] tileIndices;
    private byte[] tileFlags;
    private int tileWidth, tileHeight;
    private int mapPixelWidth, mapPixelHeight;
    private int mapCols, mapRows;
    private int scrollX, scrollY;
    private int viewTileCols, viewTileRows;
    private int lastTile = -1;
    private boolean dirty = true;
    private int viewportWidth, viewportHeight;
    private boolean buffered;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    private int rowStripStart;
    private int rowStripCount;
    private int colStripStart;
    private int colStripCount;
    private static int visibleCols, visibleRows;
    private static int drawWidth, drawHeight;

    TileMap(int viewportWidth, int viewportHeight, boolean buffered, Image offscreenImage, Graphics offscreenGraphics) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.buffered = buffered;
        this.offscreenImage = offscreenImage;
        this.offscreenGraphics = offscreenGraphics;
    }

    TileMap() {
    }

    /**
     * The view tile counts round up, e.g. a 470 pixel viewport with 24 pixel tiles needs (470 +
     * 23) / 24 = 20 columns.
     */
    private final void setSprite(ASprite s) {
        sprite = s;
        tileWidth = sprite.getFrameWidth(0);
        tileHeight = sprite.getFrameHeight(0);
        viewTileCols = (viewportWidth + tileWidth - 1) / tileWidth;
        viewTileRows = (viewportHeight + tileHeight - 1) / tileHeight;
    }

    // The offscreen buffer wraps around, so it is drawn as four clipped quadrants.
    private void drawWrapped(Graphics g, int srcX, int srcY, int destW, int destH, int dx, int dy, int clipW, int clipH) {
        int sx = srcX % drawWidth;
        int sy = srcY % drawHeight;
        int w1 = drawWidth  - sx;
        int h1 = drawHeight - sy;
        g.setClipRect(dx,      dy,      w1,         h1);
        g.clipRect(dx, dy, clipW, clipH);
        // Anchor 20 is the MIDP top-left anchor (TOP | LEFT).
        g.drawImage(offscreenImage, dx - sx,      dy - sy,      20);
        g.setClipRect(w1 + dx, dy,      destW - w1, h1);
        g.clipRect(dx, dy, clipW, clipH);
        g.drawImage(offscreenImage, w1 + dx,      dy - sy,      20);
        g.setClipRect(dx,      h1 + dy, w1,         destH - h1);
        g.clipRect(dx, dy, clipW, clipH);
        g.drawImage(offscreenImage, dx - sx,      h1 + dy,      20);
        g.setClipRect(w1 + dx, h1 + dy, destW - w1, destH - h1);
        g.clipRect(dx, dy, clipW, clipH);
        g.drawImage(offscreenImage, w1 + dx,      h1 + dy,      20);
        // The clip is restored to a fixed 480 by 320 rectangle afterwards.
        g.setClipRect(0, 0, 480, 320);
    }

    /**
     * Width and height are 16-bit little-endian values, e.g. bytes 0x40, 0x01 give 64 + 256 = 320
     * tiles.
     */
    private final void setMapSize(byte[] sizeData) {
        mapCols = (sizeData[0] & 255) + ((sizeData[1] & 255) << 8);
        mapRows = (sizeData[2] & 255) + ((sizeData[3] & 255) << 8);
        mapPixelWidth = tileWidth * mapCols;
        mapPixelHeight = tileHeight * mapRows;
    }

    /**
     * Converts a pixel position to the top-left tile index, clamped so a full visibleCols by
     * visibleRows block still fits inside the map.
     */
    private int indexAt(int px, int py) {
        int row = py / tileHeight;
        int col = px / tileWidth;
        col = col > mapCols - visibleCols ? mapCols - visibleCols
                                           : col < 0 ? 0 : col;
        row = row > mapRows - visibleRows ? mapRows - visibleRows
                                           : row < 0 ? 0 : row;
        return col + row * mapCols;
    }

    /**
     * A tile's slot in the buffer is its map position modulo the buffer size. Each map tile
     * therefore always lands in the same slot, so tiles drawn earlier stay valid as the view
     * moves.
     */
    private void drawBufferTile(int idx) {
        int col = idx % mapCols;
        int row = idx / mapCols;
        int ox = (col * tileWidth) % drawWidth;
        int oy = (row * tileHeight) % drawHeight;
        int frame = getTileFrame(idx);
        if (frame != -1) {
            sprite.paintFrame(offscreenGraphics, frame, ox, oy, tileFlags[idx]);
        }
    }

    /**
     * The tile range is clamped to the map, and each tile is painted shifted by the scroll offset;
     * partly visible edge tiles are included.
     */
    private void drawTiles(Graphics g) {
        int startCol = scrollX / tileWidth;
        int startRow = scrollY / tileHeight;
        int endCol = (scrollX + viewportWidth) / tileWidth;
        int endRow = (scrollY + viewportHeight) / tileHeight;
        startCol = startCol > mapCols - 1 ? mapCols - 1
                                          : startCol < 0 ? 0 : startCol;
        startRow = startRow > mapRows - 1 ? mapRows - 1
                                          : startRow < 0 ? 0 : startRow;
        endCol = endCol > mapCols - 1 ? mapCols - 1
                                      : endCol < 0 ? 0 : endCol;
        endRow = endRow > mapRows - 1 ? mapRows - 1
                                      : endRow < 0 ? 0 : endRow;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                int tileIdx = col + row * mapCols;
                int frame = getTileFrame(tileIdx);
                if (frame != -1) {
                    sprite.paintFrame(g, frame, col * tileWidth - scrollX, row * tileHeight - scrollY, tileFlags[tileIdx]);
                }
            }
        }
    }

    private final void setTileIndices(byte[] arr) {
        tileIndices = arr;
    }

    private void drawScrollBuffer(Graphics g) {
        drawWrapped(g, scrollX, scrollY, viewportWidth, viewportHeight,
                    CGame.mapViewX, CGame.mapViewY, CGame.mapViewWidth, CGame.mapViewHeight);
    }

    private final void setTileFlags(byte[] arr) {
        tileFlags = arr;
    }

    private final void setHeaderData(byte[] arr) {
        headerData = arr;
    }

    /**
     * One tile more than the view needs is kept per axis, so partly visible tiles at both edges
     * fit in the buffer; the count is capped at the map size.
     */
    private final void updateBounds() {
        visibleCols = viewTileCols + 1;
        visibleRows = viewTileRows + 1;
        if (visibleCols > mapCols) {
            visibleCols = mapCols;
        } else if (visibleCols < 0) {
            visibleCols = 0;
        }
        if (visibleRows > mapRows) {
            visibleRows = mapRows;
        } else if (visibleRows < 0) {
            visibleRows = 0;
        }
        drawWidth = visibleCols * tileWidth;
        drawHeight = visibleRows * tileHeight;
    }

    /**
     * A dirty buffer is fully repainted from lastTile and then marked clean. Otherwise only the
     * row strip and the column strip that scrollTo recorded are drawn; -1 means the strip is
     * absent.
     */
    private void drawDirty() {
        if (dirty) {
            for (int row = 0; row < visibleRows; row++) {
                for (int col = 0; col < visibleCols; col++) {
                    drawBufferTile(lastTile + mapCols * row + col);
                }
            }
            dirty = false;
            return;
        }
        if (rowStripStart != -1) {
            for (int row = 0; row < rowStripCount; row++) {
                for (int col = 0; col < visibleCols; col++) {
                    drawBufferTile(rowStripStart + mapCols * row + col);
                }
            }
        }
        if (colStripStart != -1) {
            for (int col = 0; col < colStripCount; col++) {
                for (int row = 0; row < visibleRows; row++) {
                    drawBufferTile(colStripStart + mapCols * row + col);
                }
            }
        }
    }

    /**
     * Index byte 255 marks an empty cell; it maps to -1 so no frame is painted.
     */
    public int getTileFrame(int tileIndex) {
        int frame = tileIndices[tileIndex] & 255;
        return frame == 255 ? -1 : frame;
    }

    public void release() {
        sprite = null;
        headerData = null;
        tileIndices = null;
        tileFlags = null;
        offscreenImage = null;
        offscreenGraphics = null;
    }

    /**
     * The scroll is clamped to the map, and then the old and new top-left tiles are compared.
     * Without a buffer, or with a full redraw already pending, only lastTile is updated.
     */
    public void scrollTo(int px, int py) {
        scrollX = px;
        scrollY = py;
        if (scrollX > mapPixelWidth - viewportWidth) {
            scrollX = mapPixelWidth - viewportWidth;
        } else if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY > mapPixelHeight - viewportHeight) {
            scrollY = mapPixelHeight - viewportHeight;
        } else if (scrollY < 0) {
            scrollY = 0;
        }
        int newTile = indexAt(scrollX, scrollY);
        if (!buffered || dirty) {
            lastTile = newTile;
            return;
        }
        if (newTile != lastTile) {
            boolean noOverlap = false;
            int dc = newTile % mapCols - lastTile % mapCols;
            int dr = newTile / mapCols - lastTile / mapCols;
            int adc = dc < 0 ? -dc : dc;
            int adr = dr < 0 ? -dr : dr;
            // A move of a whole buffer width or height (or more) on either axis shares no tiles
            // with the old view, so the whole buffer is redrawn.
            if (!(adc < visibleCols && adr < visibleRows)) {
                noOverlap = true;
            }
            if (!noOverlap) {
                if (dc < 0 && dr < 0) {
                    rowStripStart = newTile;
                    rowStripCount = adr;
                    colStripStart = newTile;
                    colStripCount = adc;
                } else if (dc < 0 && dr > 0) {
                    // When moving down, the new rows are the last adr rows of the block. For
                    // example, with visibleRows 15 and a move of 2, the strip starts 13 rows below
                    // newTile.
                    rowStripStart = newTile + (visibleRows - adr) * mapCols;
                    rowStripCount = adr;
                    colStripStart = newTile;
                    colStripCount = adc;
                } else if (dc > 0 && dr < 0) {
                    rowStripStart = newTile;
                    rowStripCount = adr;
                    // When moving right, the new columns are the last adc columns of the block;
                    // moving left or up uses the strips starting at newTile itself.
                    colStripStart = newTile + (visibleCols - adc);
                    colStripCount = adc;
                } else if (dc > 0 && dr > 0) {
                    rowStripStart = newTile + (visibleRows - adr) * mapCols;
                    rowStripCount = adr;
                    colStripStart = newTile + (visibleCols - adc);
                    colStripCount = adc;
                } else if (dc < 0 && dr == 0) {
                    rowStripStart = -1;
                    rowStripCount = 0;
                    colStripStart = newTile;
                    colStripCount = adc;
                } else if (dc > 0 && dr == 0) {
                    rowStripStart = -1;
                    rowStripCount = 0;
                    colStripStart = newTile + (visibleCols - adc);
                    colStripCount = adc;
                } else if (dc == 0 && dr < 0) {
                    rowStripStart = newTile;
                    rowStripCount = adr;
                    colStripStart = -1;
                    colStripCount = 0;
                } else if (dc == 0 && dr > 0) {
                    rowStripStart = newTile + (visibleRows - adr) * mapCols;
                    rowStripCount = adr;
                    colStripStart = -1;
                    colStripCount = 0;
                }
                lastTile = newTile;
            } else {
                dirty = true;
                lastTile = newTile;
            }
        } else {
            // The same top-left tile means no new strips, so draw paints nothing new into the
            // buffer.
            rowStripStart = -1;
            colStripStart = -1;
        }
    }

    /**
     * The buffer bounds are computed only after both the sprite and the map size are known.
     */
    public void load(ASprite sprite, byte[] headerData, byte[] sizeData,
                     byte[] tileIdxData, byte[] tileFlagsData) {
        setSprite(sprite);
        setHeaderData(headerData);
        setMapSize(sizeData);
        setTileIndices(tileIdxData);
        setTileFlags(tileFlagsData);
        if (buffered) {
            updateBounds();
        }
    }

    public void draw(Graphics g) {
        if (buffered) {
            drawDirty();
            // A null Graphics still brings the buffer up to date without copying it out.
            if (g != null) {
                drawScrollBuffer(g);
            }
        } else {
            drawTiles(g);
        }
    }

    /**
     * Forces the next draw to repaint the whole buffer and recomputes its bounds, e.g. after tiles
     * change or the map is reloaded.
     */
    public final void markDirty() {
        dirty = true;
        if (buffered) {
            updateBounds();
        }
    }

    public int getMapPixelWidth() {
        return mapPixelWidth;
    }

    public int getMapPixelHeight() {
        return mapPixelHeight;
    }
}
