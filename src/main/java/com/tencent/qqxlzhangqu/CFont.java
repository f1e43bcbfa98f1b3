package com.tencent.qqxlzhangqu;

/**
 * Renders text either with a system Font (type 0) or with sprite frames looked up through a char
 * map (type 2). Measurement results, the draw range and the string buffer are static, so every
 * instance shares them and each measure overwrites the last.
 */
public class CFont {

	static int textWidth, textHeight;
	static int savedState;

	// 0 = system font, 2 = sprite font
	private int type = 0;

	private Font font;
	private int[] frameData = ( null );
	private ASprite sprite = null;

	/**
	 * [0] line height (also the ascent), [1] line spacing, [2] char spacing, [3] space width. They
	 * are stored as bytes, so values outside -128..127 wrap.
	 */
	private byte[]  metrics = new byte[4];

	static char   ESCAPE_CHAR    = '\\';
	static char   COLOR_CHAR     = 25;
	static char   RESET_CHAR     = '\\';
	static char   ICON_CHAR      = '$';
	static char   TOGGLE_CHAR    = '^';
	static char   FONTSWITCHTO_CHAR    = 199;
	static int	OUTLINE_MODE = 0;

	/**
	 * When not negative, drawing and measuring use only [rangeStart, rangeEnd). maxChars caps the
	 * end index.
	 */
	static int rangeStart = -1, rangeEnd = -1;
	static int maxChars = -1;

	/**
	 * Strings are copied here before drawing or measuring, so a drawn range may hold at most 1024
	 * chars.
	 */
	private static char[] charBuffer = new char[1024];
	static short[] lineBuffer;
	static short[] lineIndexBuffer;

	private boolean  inverted = false;
	private boolean  drawPending = false, styleChanged = false;
	private boolean  colorAlt = false;
	private int  colorA = 4, colorB = 0;
	private int      page = 0, defaultPage = 0;
	private int      pageCount = 0;

	private char pendingChar;

	private static ASprite sprites[] = null;
	private static CFont   symbolFont = null;
	private static int     symbolWidth = 0;
	private static int     fontKind = 1;
	private static CFont  altFont = null;

	private short  mapSize;
	private short[][] charMap;
	
	private int[] glyphMap = null;
	private BitmapFont bitmapFont = null;
	private static int[] clipRect = {0, 0, 480, 320};

	CFont (ASprite sprite, byte[][] pageSprites, CFont base) {
		type = 2;
		this.sprite = sprite;
		if( pageSprites != null ) {
			for( int i=0; i<pageSprites.length; i++ ) {
				sprite.loadPalette( i, pageSprites[i] );
			}
			pageCount = pageSprites.length;
			setPage( 0 );
		}
		// The char map must be in place before init(), because computeSpaceWidth maps ' ' through
		// it.
		copyMetrics(base);	
		init ();
	}

	CFont (ASprite sprite, byte[][] pageSprites, short[] charMap) {
		type = 2;
		this.sprite = sprite;
		if( pageSprites != null ) {
			for( int i=0; i<pageSprites.length; i++ ) {
				sprite.loadPalette( i, pageSprites[i] );
			}
			pageCount = pageSprites.length;
			setPage( 0 );
		}
		// Same ordering as above: init() needs the char map.
		setCharMap ( charMap );
		init ();
	}

	/**
	 * frameData holds one (text colour, outline colour) pair per page. For example, a length of 6
	 * gives 3 pages, and page 2 reads [4] and [5].
	 */
	CFont(int[] frameData, Font font) {
		type = 0;
		this.font = font;
		GLLib.graphics.setFont(this.font);
		setFrameData(frameData);
		init ();
	}

	/**
	 * Fills lineStart so that line k spans lineStart[k]+1 to lineStart[k+1], and returns the line
	 * count. lineStart needs count+1 slots. For example, "ab\ncd" over 0..5 gives [-1, 2, 5] and
	 * returns 2.
	 */
	static int findLines (String l, int ix, int fx, char c, int[] lineStart)
	{
		int lines = 0;
		lineStart[0] = ix - 1;
		while (ix < fx)
		{
			if (l.charAt (ix) == c)
			{
				lineStart[++lines] = ix;
			}
			ix++;
		}
		lineStart[++lines] = fx;
		return lines;
	}

	static void setClip ( int x, int y, int w, int h ) {
		clipRect[0] = x;
		clipRect[1] = y;
		clipRect[2] = w;
		clipRect[3] = h;
	}

	/**
	 * An index that isValidSprite rejects draws an opaque black square of symbolWidth instead. A
	 * symbolSize of 1..9 adds that digit at the bottom-right, because drawCharAt adds '0'.
	 */
	private static void drawSymbol(Graphics g, int sp, int sf, int symbolSize, int x, int y) {

		if (isValidSprite(sp, sf)) {
			switch (fontKind) {
			case 0:
				sprites[sp].paintModule(g, sf, x, y, 0);
				break;
			case 1:
				sprites[sp].paintFrame(g, sf, x, y, 0);
				break;
			case 2:
				sprites[sp].paintAFrame(g, sf, 0, x, y, 0);
				break;
			}
		} else {
			ImageCache.setColor(g, 0xFF000000);
			ImageCache.fillRect(g, x, y, symbolWidth, symbolWidth);
		}

		if (symbolSize > 0 && symbolSize < 10) {
			// anchored right | bottom
			symbolFont.drawCharAt(g, symbolSize, x + symbolWidth - 1, y + symbolWidth - 1, 40);
		}

	}

	/**
	 * spr must not be null. Every icon advances by symbolWidth: frame 0 of sprite 0 when fontKind
	 * is 1, otherwise module 0.
	 */
	public static void setSprites(ASprite spr[], CFont symbol) {
		sprites = spr;
		symbolFont = symbol;
		if (sprites[0] != null) {
			symbolWidth = (fontKind == 1) ? sprites[0].getFrameWidth(0) : sprites[0].getModuleWidth(0);
		}
	}

	/**
	 * Which count bounds sf depends on fontKind: modules for 0, frames for 1 and 2.
	 */
	private static boolean isValidSprite(int sp, int sf) {
		return sprites != null && sp >= 0 && sp < sprites.length && sprites[sp] != null && sf >= 0
				&& (fontKind != 0 || sf < sprites[sp].getModuleCount())
				&& ((fontKind != 1 && fontKind != 2) || sf < sprites[sp].getFrameCount());
	}

	final static void setIconChar (char ics) {
		ICON_CHAR = ics;
	}
	public final static void setAltFont (CFont font) {
		altFont = font;
	}
	final static void setToggleChar (char tgs) {
		TOGGLE_CHAR = tgs;
	}

	/**
	 * In sprite mode the width is the width of module 0 of the glyph's frame.
	 */
	private final int getCharWidth (char chr) {
		int width = 0;

		if (isUsingFont()) {
			width = font.measureChar(chr);
		} else if (isSpriteMode()) {
			int sid = this.mapChar(chr);
			if (sid >= this.sprite.getFrameCount()) {
				sid = 0;
			}
			width = this.sprite.getFrameModuleWidth(sid, 0);
		}
		return width;
	}

	final static int getTextWidth() {
		return textWidth;
	}
	final static int getTextHeight() {
		return textHeight;
	}
	final static char getEscapeChar() {
		return ESCAPE_CHAR;
	}
	final static char getResetChar() {
		return RESET_CHAR;
	}
	final static char getIconChar() {
		return ICON_CHAR;
	}
	final static char getToggleChar() {
		return TOGGLE_CHAR;
	}
	public final static char getFontSwitchChar () {
		return FONTSWITCHTO_CHAR;
	}
	

	int measureChar (char chr) {
		return getCharWidth (chr);
	}
	/**
	 * Returns the text colour of a page. With no frameData, or a page out of range, it returns
	 * opaque black.
	 */
	final int getFrameX (int frameId) {
		if( frameData != null ) {
			if ((frameId >= 0) && (frameId < pageCount)) {
				frameId <<= 1;
				return frameData[frameId];
			}
		}
		return 0xFF000000;
	}


	/**
	 * Inserts '\n' at each computed break unless the text already has one there. Entry i ends at
	 * lines[2i+1].
	 */
	String wrapText (String l, int maxWidth) {
		String txt = "";
		short[] lines = computeBreaks (l, maxWidth, 0);
		short ix = 0;
		for (int i = 0; i < lines[0]; i++) {
			if ((ix != 0) && ((ix >= l.length()) || l.charAt(ix) != '\n')) {
				txt += '\n';
			}
			txt += l.substring(ix, lines[(i << 1) + 1]);
			ix = lines[(i << 1) + 1];
		}
		return txt;
	}

	void copyMetrics (CFont cb) {
		charMap = cb.getCharMap();
		mapSize = cb.getMapSize();
	}

	/**
	 * After an escape, the following char's code is used as the page number, and setPage ignores
	 * codes out of range. Since ESCAPE_CHAR and RESET_CHAR are both '\\', the pair "\\\\" returns
	 * to the default page.
	 */
	void flushStyle (Graphics g) {
		if (styleChanged) {
			if (pendingChar == RESET_CHAR) {
				setPage (getDefaultPage ());
			} else {
				setPage (pendingChar);
			}
			if (isUsingFont()) {
				g.setColor( getFrameX(getPage()) );
			}
			styleChanged = false;
		}
	}
	/**
	 * charIx is a digit value: 3 draws '3'.
	 */
	void drawCharAt (Graphics g, int charIx, int x, int y, int vA) {
		charIx += '0';
		int chrW = getCharWidth ((char)charIx);
		int chrH = getLineHeight ();

		// 0x2b: right (8), horizontal center (1), bottom (0x20) or vertical center (2)
		if ((vA & 0x2b) != 0) {
			if ((vA & 8) != 0) {
				x -= chrW;
			} else if ((vA & 1) != 0) {
				x -= (chrW >> 1);
			}
			if ((vA & 0x20) != 0) {
				y -= chrH;
			} else if ((vA & 2) != 0) {
				y -= (chrH >> 1);
			}
		}
		if (isUsingFont()) {
			// anchored top | left
			g.drawChar ((char)charIx, x, y, 20);
		} else if (isSpriteMode()) {
			y += getLineHeight ();
			sprite.paintFrame( g, this.mapChar((char)charIx), x, y, 0 );
		}
	}


	final void drawString (Graphics g, String s, int x, int y, int vA) {
		drawStringWith(g, s, x, y, vA, true, -1);
	}
	/**
	 * c starts at 2 because findLines needs newlines+2 slots. Bottom and centre anchoring shift by
	 * the extra rows only, since each line's drawText anchors by its own height. Pages changed in
	 * one line carry into the next.
	 */
	void drawLines (Graphics g, String s, int x, int y, int vA, int ix, int fx) {
		int c = 2;
		for (int i = ix; i < fx; i++) {
			c += (s.charAt (i) == '\n') ? 1 : 0;
		}
		int[] lineStart = new int[c];
		c = findLines (s, ix, fx, '\n', lineStart);
		int rY = getLineSpacing () + getLineHeight ();
		if ((vA & 0x20) != 0) {
			y -= (c - 1) * (rY);
		} else if ((vA & 2) != 0) {
			y -= ((c - 1) * (rY)) >> 1;
		}
		for (int i = 0; i < c; i++) {
			rangeStart = lineStart[i] + 1;
			rangeEnd = lineStart[i + 1];
			drawStringWith(g, s, x, y + (i*(rY)), vA, false, -1);
		}
		// Restored so later calls cover whole strings again.
		rangeStart = -1;
		rangeEnd = -1;
	}


	void drawStringWith (Graphics g, String s, int x, int y, int vA, boolean alt, int vAX) {
		drawText (g, s, null, x, y, vA, alt, vAX);
	}
	/**
	 * Saves and restores the Graphics colour in font mode. When dL is true, the page is restored
	 * afterwards so escapes do not leak past the call.
	 */
	void drawText (Graphics g, String s, char[] cs, int x, int y, int vA, boolean dL, int v18) {
		if (s != null || cs != null) {
			int b=0;
			if (isUsingFont()) {
				b = g.getColor();
				g.setColor(getFrameX(getPage()));
			} else if (isSpriteMode()) {
				y += getLineHeight ();
			}
			measureChars (s, cs);
			if ((vA & 0x2b) != 0) {
				if ((vA & 8) != 0) {
					x -= textWidth;
				} else if ((vA & 1) != 0) {
					x -= textWidth >> 1;
				}
				if ((vA & 0x20) != 0) {
					y -= textHeight;
				} else if ((vA & 2) != 0) {
					y -= textHeight >> 1;
				}
			}
			if (dL) {
				savedState = page;
			}
			boolean charsAreStrings = s != null;
			int i = (rangeStart < 0) ? 0 : rangeStart;
			int rE = (rangeEnd < 0) ? (charsAreStrings ? s.length() : cs.length) : rangeEnd;
			if (maxChars >= 0 && rE > maxChars) {
				rE = maxChars;
			}
			// Rebases indices onto the buffer. For example, range 5..12 becomes 0..7.
			if (charsAreStrings) {
				cs = charBuffer;
				s.getChars (i, rE, cs, 0);
				rE -= i;
				i = 0;
			}
			if (isUsingFont()) {
				drawRichChars(g, cs, i, rE, x, y, v18);
				g.setColor (b);
			} else if (isSpriteMode()) {
				drawCharsPlain(g, cs, i, rE, x, y);
			}
			if (dL) {
				page = (int)savedState;
			}
		}
	}


	/**
	 * rE is a length here. Outline mode 1 draws two diagonal copies, mode 2 one bottom-right copy,
	 * and any other mode four orthogonal copies. The text colour is restored afterwards.
	 */
	void drawCharsShadow (Graphics g, char[] lineCs, int ix, int rE, int x, int y) {
		int p = getPage ();
		g.setColor (getFrameY(getPage()));
		switch( OUTLINE_MODE ) {
		case 1: {
			g.drawChars (lineCs, ix, rE, x-1, y-1, 0);
			g.drawChars (lineCs, ix, rE, x+1, y+1, 0);
		} break;
		case 2:
			g.drawChars (lineCs, ix, rE, x+1, y+1, 0);
			break;
		default: {
			g.drawChars (lineCs, ix, rE, x-1, y, 0);
			g.drawChars (lineCs, ix, rE, x+1, y, 0);
			g.drawChars (lineCs, ix, rE, x, y-1, 0);
			g.drawChars (lineCs, ix, rE, x, y+1, 0);
			
		}};
		g.setColor (getFrameX(p));
	}

	/**
	 * Splits the chars into segments at markup, newlines and the end. y and segX hold the pending
	 * segment's position, Y and lineW the pen position. Segment i passed as baseColor gets colorB;
	 * the others get colorA.
	 */
	void drawRichChars (Graphics g, char[] lineCs, int ix, int rE, int x, int y, int baseColor) {
		boolean p = false;
		drawPending = inverted;
		int colId = 0;
		int clipEnd = rE;
		int segX = x;
		int segLen = rE;
		int segStart = ix;
		int Y = y;
		int lineW = x;
		int cIX;
		// cIX is the last consumed index, so escapes and icons use up two chars.
		for (; ix < rE; ix = cIX + 1) {
			char cX = lineCs[ix];
			boolean advance;
			if (cX == ESCAPE_CHAR) {
				p = true;
				cIX = ix + 1;
				cX = pendingChar = lineCs[cIX];
				styleChanged = true;
				advance = false;
				segLen = ix - segStart;
			} else if (cX == TOGGLE_CHAR) {
				segLen = ix - segStart;
				p = true;
				inverted = !inverted;
				cIX = ix;
				advance = false;
			} else if (cX == ICON_CHAR) {
				segLen = ix - segStart;
				cIX = ix + 1;
				cX = lineCs[cIX];
				// icon char: sprite index, palette, frame + 32
				int q = (cX >> 12) & 0xF;
				int pal = (cX >> 8) & 0xF;
				int img = (cX & 0xFF) - 32;
				img = (img < 0) ? 0 : img;
				int imgH = 0;
				if (isValidSprite(q, img)) {
					switch (fontKind) {
					case 0:
						imgH = sprites[q].getModuleHeight(img);
						break;
					case 1:
						imgH = sprites[q].getFrameHeight(img);
						break;
					case 2:
						imgH = sprites[q].getAnimFrameHeight(img, 0);
						break;
					}
				} else {
					imgH = symbolWidth;
				}
				// Centres the icon vertically in the line.
				drawSymbol(g, q, img, pal, lineW, Y + ((getLineHeight() - imgH) >> 1));
				lineW += (symbolWidth + getCharSpacing ());
				advance = false;
				p = true;
			} else if (cX == FONTSWITCHTO_CHAR) {
				segLen = ix - segStart;
				// Chars up to the next FONTSWITCHTO_CHAR are drawn with altFont as digits:
				// subtracting 48 here is undone by drawCharAt's '0'.
				for (cIX = ix + 1; cIX < rE && lineCs[cIX] != FONTSWITCHTO_CHAR; cIX++) {
					// anchored left | vertical center
					altFont.drawCharAt (g, lineCs[cIX] - 48, lineW, Y + (getLineHeight() >> 1), 6);
					lineW += altFont.getCharWidth (lineCs[cIX]) + altFont.getCharSpacing();
				}
				advance = false;
				p = true;
			} else if (cX == COLOR_CHAR) {
				segLen = ix - segStart;
				p = true;
				if (!colorAlt) {
					// colorAlt persists between calls: an opening marker picks a page, and the
					// next marker resets to the default page.
					if (colId++ == baseColor) {
						pendingChar = (char)colorB;
					} else {
						pendingChar =(char) colorA;
					}
				} else {
					pendingChar = RESET_CHAR;
				}
				colorAlt = !colorAlt;
				styleChanged = true;
				cIX = ix;
				advance = false;
			} else if (cX > ' ') {
				// In font mode '|' is a zero-width break: it ends the segment and is not drawn.
				if (isUsingFont() && cX == '|') {
					p = true;
					cIX = ix;
					advance = false;
					segLen = ix - segStart;
				} else {
					cIX = ix;
					advance = true;
				}
			} else if (isUsingFont()
					&& cX == '|') {
				p = true;
				cIX = ix;
				advance = false;
				segLen = ix - segStart;
			} else if (cX == ' ') {
				lineW += getSpaceWidth();
				cIX = ix;
				advance = false;
			} else if (cX == '\n') {
				segLen = ix - segStart;
				p = true;
				Y += getLineSpacing () + getLineHeight ();
				cIX = ix;
				advance = false;
				lineW = x;
				// The right-edge cut applies to one line only.
				clipEnd = rE;
			} else {
				p = true;
				cIX = ix;
				advance = false;
				segLen = ix - segStart;
			}
			if (p) {
				// Empty segment: apply the style and move on without drawing.
				if (segLen <= 0) {
					drawPending = inverted;
					flushStyle (g);
					y = Y;
					segX = lineW;
					segStart = cIX + 1;
					p = false;
					continue;
				}
				if (drawPending) {
					drawCharsShadow(g, lineCs, segStart, segLen, segX, y);
				}
				// Draws only if the segment starts before the right-edge cut and its row overlaps
				// the clip vertically.
				if (segStart < clipEnd
						&& y < clipRect[1] + clipRect[3]
						&& getLineSpacing () + y + getLineHeight () > clipRect[1]) {
					g.drawChars (lineCs, segStart, ((segStart + segLen) > clipEnd) ? (clipEnd - segStart) : segLen, segX, y, 0);
				}
				segStart = cIX + 1;
				drawPending = inverted;
				flushStyle (g);
				y = Y;
				segX = lineW;
				p = false;
			}
			if (advance) {
				lineW += getCharWidth (cX) + getCharSpacing ();
				// stop drawing past the right edge of the clip
				if (lineW > clipRect[0] + clipRect[2] && cIX + 1 < clipEnd) {
					clipEnd = cIX + 1;
				}
			}
		}
		// Flushes the trailing segment.
		if (segStart >= 0 && segStart < rE) {
			if (drawPending) {
				drawCharsShadow(g, lineCs, segStart, rE - segStart, segX, y);
			}
			if ((segStart < clipEnd) && (y < clipRect[1] + clipRect[3])
					&& (getLineSpacing () + y + getLineHeight () > clipRect[1])) {
				g.drawChars (lineCs, segStart, ((rE <= clipEnd) ? (rE - segStart) : (clipEnd - segStart)), segX, y, 0);
			}
		}
	}



	final void measure (String s) {
		measureChars (s, null);
	}
	/**
	 * Sets textWidth and textHeight. The final char spacing is removed: widths 5 and 6 with
	 * spacing 1 give 12. Three lines of height 10 with spacing 2 give a height of 34.
	 */
	void measureChars (String s, char[] lineCs) {
		if (s != null || lineCs != null) {
			boolean charsAreStrings = s != null;
			int i = (rangeStart < 0) ? 0 : rangeStart;
			int rE = (rangeEnd < 0) ? (charsAreStrings ? s.length() : lineCs.length) : rangeEnd;
			if (maxChars >= 0 && rE > maxChars) {
				rE = maxChars;
			}
			if (charsAreStrings) {
				lineCs = charBuffer;
				s.getChars (i, rE, lineCs, 0);
				rE -= i;
				i = 0;
			}
			textWidth = 0;
			textHeight = getLineHeight ();
			int lH = 0;
			for (int cIX = i; cIX < rE; cIX++) {
				char chr = lineCs[cIX];
				if (chr == ESCAPE_CHAR) {
					cIX += 1;
				} else if (chr == TOGGLE_CHAR) {
					// the toggle marker takes no width
				} else if (chr == ICON_CHAR) {
					lH += (symbolWidth + getCharSpacing ());
					cIX += 1;
				} else if (chr == FONTSWITCHTO_CHAR) {
					cIX += 1;
					// the switch markers are not drawn, so they take no width
					while (lineCs[cIX] != FONTSWITCHTO_CHAR) {
						lH += altFont.getCharWidth(lineCs[cIX]) + altFont.getCharSpacing();
						cIX++;
					}
				} else if (chr <= ' ') {
					if (chr == ' '
							|| (isUsingFont() && chr == '|')) {
						if (chr == ' ') {
							lH += getSpaceWidth();
						}
					} else if (chr == '\n') {
						if (lH > textWidth) {
							textWidth = lH;
						}
						lH = 0;
						textHeight += getLineSpacing () + getLineHeight ();
					}
				} else {
					if ((isUsingFont())&&(chr == '|')) {
					} else {
						lH += getCharWidth(chr) + getCharSpacing ();
					}
				}
			}
			if (lH > textWidth) {
				textWidth = lH;
			}
			if (textWidth > 0) {
				textWidth -= getCharSpacing ();
			}
		}
	}


	final void setReversed(boolean r) {
		inverted = r;
	}
	/**
	 * a must not be null. pageCount is half its length.
	 */
	final void setFrameData(int[] a) {
		frameData = a;
		pageCount = frameData.length >> 1;
		setPage (0);
	}


	/**
	 * Sprite mode only. rMap holds the bucket count, one (char, frame) pair per bucket, then
	 * records of (bucket, n, n pairs). For example, {2,'B',5,'A',6,0,1,'D',7} makes bucket 0
	 * {'B',5,'D',7}. A later record for the same bucket keeps only the first pair of the earlier
	 * one.
	 */
	void setCharMap( short[] rMap ) {
		if( !isUsingFont() ) {
			mapSize = rMap[0];
			charMap = new short[mapSize][];
			int p=1;
			for( int i=0; i<mapSize; i++ ) {
				charMap[i] = new short[2];
				charMap[i][0] = rMap[p++];
				charMap[i][1] = rMap[p++];
			}
			while( p < rMap.length ) {
				short c = rMap[p++];
				short l = rMap[p++];
				short[] old;
				short[] nw = new short[2 + l*2];
				old = charMap[c];
				nw[0] = old[0];
				nw[1] = old[1];
				for( int i=0; i<l; i++ ) {
					nw[2 + i*2]   = rMap[p++];
					nw[2 + i*2+1] = rMap[p++];
				}
				charMap[c] = nw;
			}
		}
	}


	final boolean isUsingFont() {
		return type == 0;
	}
	/**
	 * Returns a shared 250-slot buffer: [0] is the line count, then (end index, width) pairs. It
	 * fits 124 lines, and the next call overwrites it. In sprite mode it is returned unchanged.
	 */
	short[] computeBreaks(String s, int maxWidth, int indentW) {	
		if (lineBuffer == null) {
			lineBuffer = new short[250];
		}
		if (lineIndexBuffer == null) {
			lineIndexBuffer = new short[250];
		}
		short[] lines = null;
		int len = s.length();
		short lineW = 0;
		short c = 1;
		int lP = 0;
		int lIX = 0;
		if (isUsingFont()) {
			for (int i = 0; i < len; i++) {
				char chr = s.charAt(i);
				if (chr == '\n') {
					lP++;
					lineBuffer[c++] = (short) i;
					lineBuffer[c++] = lineW;
					lineW = 0;
				} else if (chr == COLOR_CHAR) {
					// Colour markers are logged as (line, x) pairs.
					lineIndexBuffer[lIX++] = (short) lP;
					lineIndexBuffer[lIX++] = lineW;
				} else if (chr < ' ') {
					// other control characters take no width
				} else if (chr == ESCAPE_CHAR) {
					i += 1;
				} else if (chr == TOGGLE_CHAR) {
					// the toggle marker takes no width
				} else {
					int chrW = 0;
					boolean icon = false;
					if (chr == ICON_CHAR) {
						chrW = symbolWidth + getCharSpacing ();
						icon = true;
					} else {
						if (chr == ' ') {
							chrW = getSpaceWidth ();
						} else {
							chrW = getCharWidth (chr) + getCharSpacing ();
						}
					}
					// Lets a char wider than maxWidth sit alone on a line, so the re-measure below
					// always advances.
					maxWidth = (maxWidth < chrW) ? chrW : maxWidth;
					lineW += chrW;
					if (lineW > maxWidth) {
						lP++;
						lineBuffer[c++] = (short) i;
						lineBuffer[c++] = (short) (lineW - chrW );
						lineW = 0;
						// Breaks before this char and measures it again on the new line.
						i -= 1;
					} else {
						if (icon) {
							i += 1;
						}
					}
				}
			}
			lineBuffer[c++] = (short) len;
			lineBuffer[c++] = lineW;
			// c is 1+2*lines, so 2 lines give c=5 and 5>>1=2.
			lineBuffer[0] = (short) (c >> 1);
			lines = lineBuffer;
		} else {
			lines = lineBuffer;
		}
		return lines;
	}



	final int getFrameY (int frameId) {
		if( frameData != null ) {
			if ((frameId >= 0) && (frameId < pageCount)) {
				frameId = (frameId << 1) + 1;
				return frameData[frameId];
			}
		}
		return 0xFF000000;
	}

	final void drawStringAt(Graphics g, String s, int x, int y, int vA) {
		drawLines(g, s, x, y, vA, 0, s.length());
	}


	/**
	 * Sprite-mode drawing, with no clip test. Escapes switch palettes at once.
	 */
	void drawCharsPlain(Graphics g, char[] lineCs, int ix, int rE, int x, int y) {
		int lW = x;
		for (int i = ix; i < rE; i++) {
			char chr = (char)lineCs[i];
			if (chr == ESCAPE_CHAR) {
				char pg = (char)lineCs[++i];
				if (pg == RESET_CHAR) {
					setPage (getDefaultPage ());
				} else {
					setPage (pg);
				}
			} else if (chr == TOGGLE_CHAR) {
				inverted = !inverted;
			} else if (chr == ICON_CHAR) {
				i += 1;
				chr = (char)lineCs[i];
				int q = (chr >> 12) & 0xF;
				int pal = (chr >> 8) & 0xF;
				int img = ((int) chr & 0xFF) - 32;
				img = (img < 0) ? 0 : img;
				drawSymbol(g, q, img, pal, lW, y);
				lW += (symbolWidth + getCharSpacing ());
			} else if (chr == ' ') {
				lW += getSpaceWidth();
			} else if (chr == '\n') {
				y += getLineSpacing () + getLineHeight ();
				lW = x;
			} else if (chr >= ' ') {
				int sid = this.mapChar(chr);
				// Frame ids above the count fall back to frame 0.
				if (sid >= this.sprite.getFrameCount()) {
					GLLib.debugLog( "Character not available: c = "  + chr);
					sid = 0;
				}
				sprite.paintFrame( g, sid, lW, y, 0 );
				lW += getCharWidth (chr) + getCharSpacing ();
			}
		}
	}


	final boolean isSpriteMode() {
		return type == 2;
	}
	void updateSprite(int frameId) {
		if( sprite != null ) {
			sprite.setPalette(frameId);
		}
	}

	
	final short[][] getCharMap () {
		return charMap;
	}
	/**
	 * Sprite mode hashes by chrId % mapSize and returns frame 1 when the char is absent. Font mode
	 * returns chrId unchanged.
	 */
	int mapChar (int chrId) {
		if( !isUsingFont() ) {
			// hashed by char code; extra (char, frame) pairs follow the first pair
			int lX = chrId % mapSize;
			if (charMap[lX][0] == chrId) {
				chrId = charMap[lX][1];
			} else {
				int i = 2;
				int l = charMap[lX].length;
				while (i < l && charMap[lX][i] != chrId) {
					i += 2;
				}
				if (i >= l) {
					chrId = 1;
				} else {
					chrId = charMap[lX][i + 1];
				}
			}
		}
		return chrId;
	}

	final short getMapSize () {
		return mapSize;
	}
	final int getPage() {
		return page;
	}
	void setPage (int page) {
		if( (page < pageCount)&&(page >= 0) ) {
			this.page = page;
			if (isUsingFont()) {
				if (frameData != null) {
				}
			} else if (isSpriteMode()){
				updateSprite(page);
			}
		}
	}
	
	final int getDefaultPage () {
		return defaultPage;
	}
	final void setDefaultPage (int p) {
		if( (p < pageCount)&&(p >= 0) ) {
			defaultPage = p;
		}
	}


	final void setCharSpacing (int cs) {
		metrics[2] = (byte)cs;
	}
	final void setCharHeight (int cs) {
		metrics[0] = (byte)cs;
	}

	/**
	 * Font-mode line spacing is a quarter of the line height, so computeLineHeight runs first.
	 */
	void init()
	{
		computeLineHeight ();
		computeLineSpacing ();
		computeSpaceWidth ();
		computeCharSpacing ();
	}


	void onPageChanged (int frameId) {
	}

	final int getAscent ()
	{
		return metrics[0];
	}
	final int getLineSpacing ()
	{
		return metrics[1];
	}
	void computeLineSpacing ()
	{
		if (isUsingFont()) {
			metrics[1] = (byte)(metrics[0] >> 2);
		} else if (isSpriteMode()) {
			// Frame 0 encodes the metrics in its module Y positions: spacing is module 2 minus
			// module 1.
			metrics[1] = (byte)(sprite.getFrameModuleY(0,2)-sprite.getFrameModuleY(0,1));
		}
	}
	final int getCharSpacing ()
	{
		return metrics[2];
	}
	void computeCharSpacing ()
	{
		if (isUsingFont()) {
			metrics[2] = (byte)0;
		} else if (isSpriteMode()) {
			metrics[2] = (byte)0;
		}
	}
	final int getSpaceWidth ()
	{
		return metrics[3];
	}
	void computeSpaceWidth () {
		if (isUsingFont()) {
			metrics[3] = (byte)font.measureChar(' ');
		} else if (isSpriteMode()){
			metrics[3] = (byte)this.sprite.getFrameModuleWidth(this.mapChar(' '),0);
		}
	}
	final int getLineHeight () {
		return metrics[0];
	}
	void computeLineHeight () {
		if (isUsingFont()) {
			metrics[0] = (byte)font.getLineHeight();
		} else if (isSpriteMode()) {
			// Height is module 1's Y minus module 0's Y.
			metrics[0] = (byte)(-sprite.getFrameModuleY(0,0)+sprite.getFrameModuleY(0,1));
		}
	}
}
